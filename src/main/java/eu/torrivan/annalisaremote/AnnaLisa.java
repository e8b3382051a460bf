package eu.torrivan.annalisaremote;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What the connected device reports. BluetoothComm's reader thread fills the fields through the
 * decode methods, each getting a packet's payload with buffer[0] its first byte.
 */
public class AnnaLisa {
    /** The connected device, set by MainActivity on CONNECTION_ESTABLISHED. */
    static AnnaLisa annaLisa;
    /** The screen that is showing; each screen sets itself on resume. */
    static Fragment currentFragment;
    static boolean expertMode;

    private final BluetoothComm comm;
    public final String btMac;
    public final FPGAConfiguration config = new FPGAConfiguration();

    public int fpga_version, fpga_subversion, fpga_build, fpga_revision, fw_version, fw_subversion;
    public long serial;

    public int commStatus;
    private int flags;
    public int batteryLevel;
    public int bnc_sync, bnc_ch_min = 127, bnc_ch_max = 1, bnc_frame_min, bnc_frame_max, bnc_level, bnc_jitter;
    public long bnc_freq_avg;
    public int sfp_sync, sfp_ch_min = 127, sfp_ch_max = 1, sfp_frame_min, sfp_frame_max, sfp_level, sfp_jitter;
    public long sfp_freq_avg;
    public int sfp_status;

    public final short[] peak = new short[128];
    public final short[] rms = new short[128];
    public final byte[] bitscope = new byte[1024];

    public final boolean[][] protocol_parity = new boolean[2][64];
    public boolean protocol_audio_sync_bnc, protocol_audio_sync_sfp;
    public boolean protocol_illegal_sync_nibble_bnc, protocol_illegal_sync_nibble_sfp;
    public final int[][] syncHisto = new int[2][8];

    public final int[] channelStatusMoni = new int[2];
    public final byte[][] channelStatus = new byte[2][24];

    public byte[] sfp_data_50, sfp_data_51;
    public SFPData sfp;
    public float lowAlarm, lowWarning, highWarning, highAlarm;

    public int ledBrightness, presetLoadMode, routingMode;
    public Date userCalibration;
    public String deviceName = "";
    public final String[] names = new String[6];

    public final ErrorLog bncSyncLog = new ErrorLog(true), sfpSyncLog = new ErrorLog(true);
    public final ErrorLog bncFreqLog = new ErrorLog(true), sfpFreqLog = new ErrorLog(true);
    public final ErrorLog bncLevelLog = new ErrorLog(true), sfpLevelLog = new ErrorLog(true);
    public final ErrorLog bncJitterLog = new ErrorLog(true), sfpJitterLog = new ErrorLog(true);
    public final ErrorLog bncProtocolLog = new ErrorLog(true), sfpProtocolLog = new ErrorLog(true);
    /** The band (an ErrorLogEntry severity) each log's value was last seen in. */
    private final Map<ErrorLog, Integer> bands = new HashMap<>();

    public AnnaLisa(BluetoothComm comm, String mac) {
        this.comm = comm;
        this.btMac = mac;
        Arrays.fill(peak, (short) -32768);
        Arrays.fill(rms, (short) -32768);
        Arrays.fill(names, "");
    }

    private static int u8(byte[] b, int pos) {
        return b[pos] & 0xff;
    }

    private static int u16(byte[] b, int pos) {
        return (b[pos] & 0xff) << 8 | (b[pos + 1] & 0xff);
    }

    private static long u32(byte[] b, int pos) {
        return (long) u16(b, pos) << 16 | u16(b, pos + 2);
    }

    private static String ascii(byte[] b, int pos, int len) {
        int end = pos;
        while (end < pos + len && b[end] != 0) end++;
        return new String(b, pos, end - pos, StandardCharsets.US_ASCII);
    }

    public void decodeVersion(byte[] buffer) {
        fpga_version = buffer[0];
        fpga_subversion = u8(buffer, 1);
        fpga_build = buffer[2];
        fpga_revision = u8(buffer, 3);
        fw_version = u8(buffer, 4);
        fw_subversion = u8(buffer, 5);
        serial = u32(buffer, 6);
    }

    public void decodeStatus(byte[] buffer) {
        commStatus = u8(buffer, 0);
        flags = u8(buffer, 1);
        batteryLevel = u16(buffer, 2);

        bnc_sync = u8(buffer, 4);
        bnc_ch_min = u8(buffer, 5);
        bnc_ch_max = u8(buffer, 6);
        bnc_frame_min = u16(buffer, 7);
        bnc_frame_max = u16(buffer, 9);
        bnc_freq_avg = u32(buffer, 11);
        bnc_level = u16(buffer, 15);
        bnc_jitter = u8(buffer, 17);

        sfp_sync = u8(buffer, 18);
        sfp_ch_min = u8(buffer, 19);
        sfp_ch_max = u8(buffer, 20);
        sfp_frame_min = u16(buffer, 21);
        sfp_frame_max = u16(buffer, 23);
        sfp_freq_avg = u32(buffer, 25);
        sfp_level = (short) u16(buffer, 29);
        sfp_jitter = u8(buffer, 31);
        sfp_status = u8(buffer, 32);

        logSync(bncSyncLog, "BNC", bnc_sync, bnc_ch_min, bnc_ch_max);
        logFreq(bncFreqLog, "BNC", bnc_sync, bnc_freq_avg);
        if (bnc_sync != 0) {
            int band = (bnc_level < 250 || bnc_level > 650) ? ErrorLogEntry.SEVERITY_ERROR
                    : (bnc_level < 300 || bnc_level > 600) ? ErrorLogEntry.SEVERITY_WARNING : ErrorLogEntry.SEVERITY_INFO;
            log(bncLevelLog, band, "BNC level " + bnc_level + "mV p-p");
        }
        logJitter(bncJitterLog, "BNC", bnc_sync, bnc_jitter);

        if (sfpPresent()) {
            logSync(sfpSyncLog, "SFP", sfp_sync, sfp_ch_min, sfp_ch_max);
            logFreq(sfpFreqLog, "SFP", sfp_sync, sfp_freq_avg);
            if (sfpHasDMM()) {
                int band = (sfp_status & 0x50) != 0 ? ErrorLogEntry.SEVERITY_ERROR
                        : (sfp_status & 0xa0) != 0 ? ErrorLogEntry.SEVERITY_WARNING : ErrorLogEntry.SEVERITY_INFO;
                log(sfpLevelLog, band, String.format("SFP level %1.1f dBm", sfp_level / 10.0f));
            }
            logJitter(sfpJitterLog, "SFP", sfp_sync, sfp_jitter);
        }
    }

    /**
     * Adds an entry when the value has moved into another band than the one it was last seen in:
     * red as an error, yellow as a warning, green as info. The first value only sets the band.
     */
    private void log(ErrorLog log, int band, String msg) {
        Integer last = bands.put(log, band);
        if (last != null && last != band) {
            log.append(new ErrorLogEntry(msg, band));
        }
    }

    private void logSync(ErrorLog log, String port, int sync, int chMin, int chMax) {
        switch (sync) {
            case 0:
                log(log, ErrorLogEntry.SEVERITY_ERROR, port + ": No lock");
                break;
            case 1:
                if (chMin == 127 && chMax == 1) log(log, ErrorLogEntry.SEVERITY_ERROR, port + ": No lock");
                else log(log, ErrorLogEntry.SEVERITY_WARNING, port + ": Lock");
                break;
            case 3:
                log(log, ErrorLogEntry.SEVERITY_INFO, port + ": Sync");
                break;
        }
    }

    private void logFreq(ErrorLog log, String port, int sync, long freqAvg) {
        if (sync == 0 || freqAvg <= 0) return;
        double freq = 1.25E07 / freqAvg * 2048.0;
        boolean standard = false;
        for (double f : new double[]{32000, 44100, 48000, 64000, 88200, 96000}) {
            standard |= freq > f - 5 && freq < f + 5;
        }
        log(log, standard ? ErrorLogEntry.SEVERITY_INFO : ErrorLogEntry.SEVERITY_WARNING,
                String.format("%s sample rate %1.1f Hz", port, freq));
    }

    private void logJitter(ErrorLog log, String port, int sync, int jitter) {
        if (sync == 0) return;
        int band = jitter > 8 ? ErrorLogEntry.SEVERITY_ERROR
                : jitter > 2 ? ErrorLogEntry.SEVERITY_WARNING : ErrorLogEntry.SEVERITY_INFO;
        log(log, band, port + " jitter " + jitter);
    }

    public void decodeLevels(byte[] buffer) {
        for (int i = 0; i < 128; i++) {
            peak[i] = (short) u16(buffer, 2 * i);
            rms[i] = (short) u16(buffer, 256 + 2 * i);
        }
    }

    public void decodeBitScope(byte[] buffer) {
        System.arraycopy(buffer, 0, bitscope, 0, bitscope.length);
    }

    public void decodeProtocol(byte[] buffer) {
        for (int port = 0; port < 2; port++) {
            int base = port * 25;
            int errors = 0;
            for (int i = 0; i < 64; i++) {
                protocol_parity[port][i] = (buffer[base + i / 8] & (1 << (i % 8))) != 0;
            }
            for (int i = 0; i < 8; i++) {
                syncHisto[port][i] = u16(buffer, base + 9 + 2 * i);
            }
            boolean audioSync = (buffer[base + 8] & 1) != 0;
            boolean illegalNibble = (buffer[base + 8] & 2) != 0;
            int sync = port == 0 ? bnc_sync : sfp_sync;
            int chMin = port == 0 ? bnc_ch_min : sfp_ch_min;
            for (int i = 0; i < chMin && i < 64; i++) {
                if (!protocol_parity[port][i]) errors++;
            }
            if (port == 0) {
                protocol_audio_sync_bnc = audioSync;
                protocol_illegal_sync_nibble_bnc = illegalNibble;
            } else {
                protocol_audio_sync_sfp = audioSync;
                protocol_illegal_sync_nibble_sfp = illegalNibble;
            }
            if (sync > 0 && (port == 0 || sfpPresent())) {
                ErrorLog log = port == 0 ? bncProtocolLog : sfpProtocolLog;
                String name = port == 0 ? "BNC" : "SFP";
                if (errors > 0 || audioSync || illegalNibble) {
                    log(log, ErrorLogEntry.SEVERITY_ERROR, name + ": " + errors + " parity errors"
                            + (audioSync ? ", sync pattern inside audio" : "") + (illegalNibble ? ", illegal sync nibble" : ""));
                } else if (chMin != 28 && chMin != 32 && chMin != 56 && chMin != 64) {
                    log(log, ErrorLogEntry.SEVERITY_WARNING, name + ": non-standard number of channels (" + chMin + ")");
                } else {
                    log(log, ErrorLogEntry.SEVERITY_INFO, name + ": protocol OK");
                }
            }
        }
    }

    public void decodeChannelStatus(byte[] buffer) {
        for (int port = 0; port < 2; port++) {
            channelStatusMoni[port] = u8(buffer, port * 25);
            System.arraycopy(buffer, port * 25 + 1, channelStatus[port], 0, 24);
        }
    }

    public void decodeDeviceConfig(byte[] buffer) {
        ledBrightness = u8(buffer, 0);
        presetLoadMode = u8(buffer, 1);
        routingMode = u8(buffer, 2);
        long secs = u32(buffer, 3);
        userCalibration = secs == 0 ? null : new Date(secs * 1000);
        deviceName = ascii(buffer, 7, 32);
    }

    public void decodeConfig(byte[] buffer) {
        if (buffer[0] == 4) {
            config.update(buffer);
        }
    }

    /**
     * The serial ID page (0x50) is asked for first; the module's data is made anew from both
     * pages when the diagnostics page (0x51) follows it.
     */
    public void decodeSFP(byte[] buffer) {
        byte[] page = Arrays.copyOfRange(buffer, 1, 257);
        if (u8(buffer, 0) == 0x50) {
            sfp_data_50 = page;
        } else if (sfp_data_50 != null) {
            sfp_data_51 = page;
            sfp = new SFPData(sfp_data_50, sfp_data_51);
            lowAlarm = (float) SFPData.mW2dB(sfp.getRXPowerLowAlarm());
            lowWarning = (float) SFPData.mW2dB(sfp.getRXPowerLowWarning());
            highWarning = (float) SFPData.mW2dB(sfp.getRXPowerHighWarning());
            highAlarm = (float) SFPData.mW2dB(sfp.getRXPowerHighAlarm());
        }
    }

    public void decodeName(byte[] buffer) {
        names[buffer[0]] = ascii(buffer, 1, 32);
    }

    public boolean sfpPresent() {
        return (flags & 1) != 0;
    }

    public boolean sfpHasDMM() {
        return sfp != null && sfp.hasDMM();
    }

    public boolean getExpertMode() {
        return expertMode;
    }

    /**
     * Titles the activity with the current screen's caption and the device's name, or its MAC
     * before the device config has arrived.
     */
    public void setTitle() {
        if (currentFragment == null) return;
        Activity activity = currentFragment.getActivity();
        if (activity == null) return;
        MyContent.MyItem item = MyContent.ITEM_MAP.get(currentFragment.getTag());
        String device = deviceName.isEmpty() ? btMac : deviceName;
        activity.setTitle(item == null ? device : item.content + " - " + device);
    }

    public void sendDeviceConfig() {
        byte[] buf = new byte[39];
        long secs = userCalibration == null ? 0 : userCalibration.getTime() / 1000;
        buf[0] = (byte) ledBrightness;
        buf[1] = (byte) presetLoadMode;
        buf[2] = (byte) routingMode;
        for (int i = 0; i < 4; i++) {
            buf[3 + i] = (byte) (secs >> (24 - 8 * i));
        }
        byte[] name = deviceName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, buf, 7, Math.min(name.length, 32));
        comm.sendPacket(BluetoothComm.BT_DEVICE_CONFIG_DATA, buf.length, buf);
    }
}
