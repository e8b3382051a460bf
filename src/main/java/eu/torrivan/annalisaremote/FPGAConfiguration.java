/*
 * Holds a local copy of a 1473-byte FPGA configuration image and exposes its bit fields through
 * paired getters and setters. update loads the whole image from a received packet. Each setter
 * that sees a new value rewrites its bits and marks those bytes in a per-byte changed table.
 * sendChanges sends each contiguous run of marked bytes as one BT_SET_CONFIG packet over the
 * shared Bluetooth connection, then posts a status message to the handler.
 */
package eu.torrivan.annalisaremote;

import android.os.Handler;

public class FPGAConfiguration {
    // Size of the configuration image and byte offsets of its fields
    private static final int FPGA_CONFIG_LEN = 1473;
    private static final int BNC_SFP_MODE_POS = 16;
    private static final int TX_LEVEL_POS = 17;
    private static final int SUBFRAME_POS = 19;
    private static final int AUDIO_ROUTING_POS = 20;
    private static final int GAIN_POS = 150;
    private static final int SERIAL_ROUTING_POS = 410;
    private static final int MIDI_ROUTING_POS = 415;
    private static final int DDS_INCREMENT_POS = 418;
    private static final int SEQUENCE_POS = 934;
    private static final int CHANNEL_STATUS_MONI_POS = 1463;
    private static final int GENERATOR_FREQ_POS = 1465;

    /**
     * One flag per image byte; isChanged lets sendChanges skip the scan when nothing was marked.
     */
    private final boolean[] changed = new boolean[FPGA_CONFIG_LEN];
    private boolean isChanged;

    private final byte[] data = new byte[FPGA_CONFIG_LEN];

    private Handler handler;

    public void setHandler(Handler h) {
        handler = h;
    }

    public void update(byte[] newData) {
        for (int i = 0; i < data.length; i++) {
            // newData must hold at least 1474 bytes: index 0 is skipped, and bytes 1 to 1473
            // become the image.
            data[i] = newData[i + 1];
        }
        // With isChanged cleared, sendChanges does nothing until a setter marks a byte again.
        isChanged = false;
    }

    private void clearChanged() {
        for (int i = 0; i < data.length; i++)
            changed[i] = false;
        isChanged = false;
    }

    private void setChanged(int byteno) {
        changed[byteno] = true;
        isChanged = true;
    }

    private void setChanged(int byteno, int count) {
        for(int i = 0; i < count; i++)
            setChanged(byteno + i);
    }

    // Send the selected config part (bytes) over the Bluetooth connection
    private void sendConfig(int start, int len) {
        if (BluetoothComm.btComm == null)
            return;
        byte[] buf = new byte[4 + len];

        // The header is the start offset, then the length, each as two big-endian bytes; e.g.
        // start 934 and length 448 give 0x03 0xA6 0x01 0xC0.
        buf[0] = (byte)((start >> 8) & 0xff);
        buf[1] = (byte)(start & 0xff);

        buf[2] = (byte)((len >> 8) & 0xff);
        buf[3] = (byte)(len & 0xff);

        for(int i = 0; i < len; i++)
            buf[4 + i] = data[start + i];

        BluetoothComm.btComm.sendPacket(BluetoothComm.BT_SET_CONFIG, buf.length, buf);
    }

    // Send changes to the FPGA (if any)
    public void sendChanges() {
        if (isChanged) {
            int start = -1;
            int end = -1;
            // Each marked byte extends the current run and is unmarked; the first unmarked byte
            // after a run sends it. Marks on 16, 17, 150 and 151 yield sendConfig(16, 2) and
            // sendConfig(150, 2).
            for(int i = 0; i < data.length; i++) {
                if (changed[i]) {
                    if (start == -1)
                        start = i;
                    changed[i] = false;
                    end = i;
                } else if (start != -1) {
                    sendConfig(start, end - start + 1);
                    start = -1;
                }
            }
            // A run still open here ends at the last byte, so its length is data.length minus
            // start.
            if (start != -1)
                sendConfig(start, data.length - start);
            // Posted once per call, however many packets went out, and with no null check, so
            // setHandler must be called before changes are sent.
            handler.obtainMessage(BluetoothComm.STATUS_UPDATED, BluetoothComm.BT_CONFIG_DATA, 4, AnnaLisa.annaLisa).sendToTarget();
        }
    }

    public int getBNCMode() {
        // Byte 16 packs four 2-bit fields: bits 7-6 BNC mode, 5-4 SFP mode, 3-2 FS and 1-0 clock
        // reference. The mask after the shift drops the sign bits that byte promotion adds.
        return (data[BNC_SFP_MODE_POS] >>> 6) & 0x3;
    }

    public void setBNCMode(int mode) {
        if (mode == getBNCMode()) return;
        // The mask keeps the other three fields, and only the low two bits of mode are stored.
        data[BNC_SFP_MODE_POS] = (byte)((data[BNC_SFP_MODE_POS] & 0x3f) | ((mode & 0x3) << 6));
        setChanged(BNC_SFP_MODE_POS);
    }

    public int getSFPMode() {
        return (data[BNC_SFP_MODE_POS] >>> 4) & 0x3;
    }

    public void setSFPMode(int mode) {
        if (mode == getSFPMode()) return;
        data[BNC_SFP_MODE_POS] = (byte)((data[BNC_SFP_MODE_POS] & 0xcf) | ((mode & 0x3) << 4));
        setChanged(BNC_SFP_MODE_POS);
    }

    public int getFS() {
        return (data[BNC_SFP_MODE_POS] >>> 2) & 0x3;
    }

    public void setFS(int fs) {
        if (fs == getFS()) return;
        data[BNC_SFP_MODE_POS] = (byte)((data[BNC_SFP_MODE_POS] & 0xf3) | ((fs & 0x3) << 2));
        setChanged(BNC_SFP_MODE_POS);
    }

    public int getClockReference() {
        return data[BNC_SFP_MODE_POS] & 0x3;
    }

    public void setClockReference(int ref) {
        if (ref == getClockReference()) return;
        data[BNC_SFP_MODE_POS] = (byte)((data[BNC_SFP_MODE_POS] & 0xfc) | (ref & 0x3));
        setChanged(BNC_SFP_MODE_POS);
    }

    public int getTxLevel() {
        // Byte 17 holds the TX level in bits 7-4, BNC output in bit 3, SFP output in bit 2 and FO
        // in bits 1-0. A stored level of 11 to 15 reads back as 10.
        int level = (data[TX_LEVEL_POS] >>> 4) & 0x0f;
        if (level < 0) return 0;
        if (level > 10) return 10;
        return level;
    }

    public void setTxLevel(int level) {
        if (level == getTxLevel()) return;
        data[TX_LEVEL_POS] = (byte)((data[TX_LEVEL_POS] & 0x0f) | ((level & 0x0f) << 4));
        setChanged(TX_LEVEL_POS);
    }

   public int getBNCOutput() {
       return (data[TX_LEVEL_POS] >>> 3) & 0x1;
   }

   public void setBNCOutput(int output) {
       if (output == getBNCOutput()) return;
       data[TX_LEVEL_POS] = (byte)((data[TX_LEVEL_POS] & 0xf7) | ((output & 0x1) << 3));
       setChanged(TX_LEVEL_POS);
   }

    public int getSFPOutput() {
        return (data[TX_LEVEL_POS] >>> 2) & 0x1;
    }

    public void setSFPOutput(int output) {
        if (output == getSFPOutput()) return;
        data[TX_LEVEL_POS] = (byte)((data[TX_LEVEL_POS] & 0xfb) | ((output & 0x1) << 2));
        setChanged(TX_LEVEL_POS);
    }

    public int getFO() {
        return data[TX_LEVEL_POS] & 0x3;
    }

    public void setFO(int fo) {
        if (fo == getFO()) return;
        data[TX_LEVEL_POS] = (byte)((data[TX_LEVEL_POS] & 0xfc) | (fo & 0x3));
        setChanged(TX_LEVEL_POS);
    }

    public int getSubframe() {
        return data[SUBFRAME_POS] & 0x7f;
    }

    public void setSubframe(int subframe) {
        if (subframe == getSubframe()) return;
        data[SUBFRAME_POS] = (byte)((data[SUBFRAME_POS] & 0x80) | (subframe & 0x7f));
        setChanged(SUBFRAME_POS);
    }

    public int getAudioRouting(int ch) {
        // One unsigned byte per channel, so routing values run from 0 to 255.
        return data[AUDIO_ROUTING_POS + ch] & 0xff;
    }

    public void setAudioRouting(int ch, int channel) {
        if (channel == getAudioRouting(ch)) return;
        data[AUDIO_ROUTING_POS + ch] = (byte)channel;
        setChanged(AUDIO_ROUTING_POS + ch);
    }

    public int getGainVal(int ch) {
        int pos = GAIN_POS + ch * 2;
        // Two big-endian bytes per channel from offset 150; e.g. channel 3 uses bytes 156 and 157.
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }

    public void setGainVal(int ch, int gain) {
        if (gain == getGainVal(ch)) return;
        int pos = GAIN_POS + ch * 2;
        data[pos] = (byte)((gain >>> 8) & 0xff);
        data[pos + 1] = (byte) (gain & 0xff);
        setChanged(pos, 2);
    }

    // Some magical conversions for gain in dB <-> integer representation in register
    public double getGain(int ch) {
        int gain = getGainVal(ch);
        if (gain == 0) return Double.NEGATIVE_INFINITY;
        // Dividing the natural log by ln 10 gives log10, so this is 20 log10(gain / 32768): 32768
        // reads as 0 dB, 16384 as about -6.02 dB and 65535 as about +6.02 dB.
        return Math.log(gain / 32768.0) / 2.30258509299 * 20.0;
    }


    public void setGain(int ch, double gain) {
        // The inverse of getGain: e.g. +10 dB gives 103621, which is clamped to 65535, and
        // negative infinity gives 0.
        int gainval = (int)Math.round(Math.pow(10, gain / 20) * 32768.0);
        if (gainval < 0)
            gainval = 0;
        else if (gainval > 65535)
            gainval = 65535;
        setGainVal(ch, gainval);
    }

    public int getSerialRouting(int link) {
        return data[SERIAL_ROUTING_POS + link] & 0xf;
    }

    public void setSerialRouting(int link, int routing) {
        if (routing == getSerialRouting(link)) return;
        int pos = SERIAL_ROUTING_POS + link;
        // Routing sits in the low nibble and the high nibble is kept; MIDI routing uses the same
        // layout at offset 415.
        data[pos] = (byte)((data[pos] & 0xf0) | (routing & 0xf));
        setChanged(pos);
    }

    public int getMIDIRouting(int link) {
        return data[MIDI_ROUTING_POS + link] & 0xf;
    }

    public void setMIDIRouting(int link, int routing) {
        if (routing == getMIDIRouting(link)) return;
        int pos = MIDI_ROUTING_POS + link;
        data[pos] = (byte)((data[pos] & 0xf0) | (routing & 0xf));
        setChanged(pos);
    }

    public long getDDSIncrement() {
        // Four big-endian bytes read as an unsigned 32-bit value; the 0xffL masks keep a byte such
        // as 0x80 from sign-extending into the long.
        return ((data[DDS_INCREMENT_POS] & 0xffL) << 24) | ((data[DDS_INCREMENT_POS + 1] & 0xffL) << 16) |
                ((data[DDS_INCREMENT_POS + 2] & 0xffL) << 8) | (data[DDS_INCREMENT_POS + 3] & 0xffL);
    }

    public void setDDSIncrement(long freq) {
        if (freq == getDDSIncrement()) return;
        int pos = DDS_INCREMENT_POS;
        data[pos] = (byte)((freq >> 24) & 0xff);
        data[pos + 1] = (byte)((freq >> 16) & 0xff);
        data[pos + 2] = (byte)((freq >> 8) & 0xff);
        data[pos + 3] = (byte)(freq & 0xff);
        setChanged(pos, 4);
    }

    public double getDDSFreq() {
        long freq = getDDSIncrement();
        if (freq == 0) return 0;
        // Frequency and increment are inversely proportional through the same constant as in
        // setDDSFreq. An increment of 0 returns 0 instead of dividing.
        return 1.31072E14 / freq;
    }

    public void setDDSFreq(double freq) {
        setDDSIncrement((long)(1.31072E14 / freq));
    }

    public int getSeqType(int pos) {
        // Each of the 448 sequence bytes from offset 934 holds a type in bits 7-5 and a detail in
        // bits 4-0.
        return (data[SEQUENCE_POS + pos] >>> 5) & 0x7;
    }

    public int getSeqDetail(int pos) {
        return data[SEQUENCE_POS + pos] & 0x1f;
    }

    public void setSeqAudio(int pos) {
        // Type = 0 (Audio), Detail = N/A set to 0
        if (getSeqType(pos) == 0) return;
        data[SEQUENCE_POS + pos] = (byte)0x00;
        setChanged(SEQUENCE_POS + pos);
    }

    public void setSeqSync(int pos, int detail) {
        // Type = 1 (Sync), Detail in the lower 5 bits
        if (getSeqType(pos) == 1 && getSeqDetail(pos) == detail) return;
        data[SEQUENCE_POS + pos] = (byte)(0x20 | (detail & 0x1f));
        setChanged(SEQUENCE_POS + pos);
    }

    public void setSeqRandomSync(int pos, int detail) {
        // Type = 2 (Random sync), Detail in the lower 5 bits
        if (getSeqType(pos) == 2 && getSeqDetail(pos) == detail) return;
        data[SEQUENCE_POS + pos] = (byte)(0x40 | (detail & 0x1f));
        setChanged(SEQUENCE_POS + pos);
    }

    public int getChannelCount() {
        int count = 0;
        while (count < 112 * 4 && data[SEQUENCE_POS + count] == 0) count++;   // Find first sync code
        // Counts leading audio (zero) bytes, at most 448, and divides by 4; e.g. 224 leading zeros
        // give 56 channels, and a partial group of 4 is dropped.
        return count / 4;
    }

    public boolean isMux() {
        int count = getChannelCount();
        return (count == 56 || count == 57 || count == 64);
    }

    public void setGeometry(int sources, int fs, boolean isMux) {
        int act_sources = getChannelCount();
        if (isMux) {
            // A mux stream doubles the source count until it is at least 56, e.g. 8 becomes 64 and
            // 28 becomes 56, and FO is forced to 0.
            while (sources < 56)
                sources *= 2;
            setFO(0);
            setFS(fs);
        } else {                                            // Not a mux stream
            setFO(fs);
            setFS(fs);
            // A plain stream divides by 2 to the power fs; e.g. 64 sources at fs 2 become 16.
            sources /= (1 << fs);
        }
        // FO and FS are already written when this early return is taken, so they still go out on
        // the next sendChanges.
        if (sources == act_sources)
            return;
        for(int i = 0; i < 112 * 4; i++) {
            // For up to 112 sources, the first sources*4 bytes become audio entries and the rest
            // sync entries with detail 0, so getChannelCount then returns sources. All 448 bytes
            // are marked.
            data[SEQUENCE_POS + i] = (byte)(i < (sources * 4) ? 0x00 : 0x20);
        }
        setChanged(SEQUENCE_POS, 112 * 4);
    }

    public int getChannelStatusMoni(int pos) {
        // Returned without masking, so a stored byte above 127 comes back negative.
        return data[CHANNEL_STATUS_MONI_POS + pos];
    }

    public void setChannelStatusMoni(int pos, int bit_status) {
        data[CHANNEL_STATUS_MONI_POS + pos] = (byte)bit_status;
        setChanged(CHANNEL_STATUS_MONI_POS + pos, 1);
    }

    public double getSamplerate() {
        double multiplier;
        switch (getFS()) {
            case 0: multiplier = 1; break;
            case 1: multiplier = 2; break;
            case 2: multiplier = 4; break;
            case 3: multiplier = 8; break;
            default: return getDDSFreq();
        }
        return multiplier * getDDSFreq();
    }

    public long getGeneratorIncrement(int gen) {
        // Generators are numbered from 1 and take 4 bytes each: a 3-byte big-endian increment,
        // then a flag byte whose bit 0 is the precise flag. Generator 1 uses bytes 1465 to 1468
        // and generator 2 uses 1469 to 1472, the last byte of the image.
        int pos = GENERATOR_FREQ_POS + (gen - 1) * 4;
        return (((data[pos] & 0xffL) << 16) | ((data[pos + 1] & 0xffL) << 8) |
                (data[pos + 2] & 0xffL));
    }

    public double getGeneratorFrequency(int gen) {
        long gen_increment = getGeneratorIncrement(gen);
        if (gen_increment == 0) return 0;
        // E.g. an increment of 1048576 at a sample rate of 48000 gives 1048576 * 48000 / 16777216
        // = 3000.
        return gen_increment * getSamplerate() / (1 << 24);
    }

    public void setGeneratorIncrement(int gen, long increment) {
        int pos = GENERATOR_FREQ_POS + (gen - 1) * 4;
        // Only the low 24 bits are stored, so larger increments wrap.
        data[pos] = (byte)((increment >> 16) & 0xff);
        data[pos + 1] = (byte)((increment >> 8) & 0xff);
        data[pos + 2] = (byte)(increment & 0xff);
        setChanged(pos, 3);
    }

    public void setGeneratorPrecise(int gen, boolean precise) {
        int pos = GENERATOR_FREQ_POS + (gen - 1) * 4 + 3;
        data[pos] = (byte)((data[pos] & 0xfe) | (precise ? 0x01 : 0x00));
        setChanged(pos, 1);
    }

    public boolean getGeneratorPrecision(int gen) {
        int pos = GENERATOR_FREQ_POS + (gen - 1) * 4 + 3;
        return (data[pos] & 0x01) == 0x01;
    }

    public void setGeneratorFrequency(int gen, double freq, boolean precise) {
        // Precise mode clears the low 11 bits and rounds up at a remainder of 1024 or more, e.g.
        // 5000 (remainder 904) becomes 4096.
        long incrementval = Math.round(freq * (1 << 24) / getSamplerate());
        long remainder = incrementval % 2048;
        if (precise) {
            // Round to the nearest multiple of 2048
            incrementval = incrementval & (~2047);
            if (remainder >= 1024)
                incrementval += 2048;
        }
        // The increment and its flag byte are contiguous and both get marked, so one sendChanges
        // sends the generator as a single run.
        setGeneratorIncrement(gen, incrementval);
        setGeneratorPrecise(gen, precise);
    }
}
