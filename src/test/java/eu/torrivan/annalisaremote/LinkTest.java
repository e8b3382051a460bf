/*
 * Checks the rules of the Bluetooth link: CRC-8 framing, resync after junk, resend on a CRC
 * report, repeated version requests, the subscription mask, adapter and pairing failures, lost
 * links, and the error-log bands fed by status packets. Bytes are pushed to the app with
 * device.send and device.sendRaw. What the app sends back is observed with device.count and
 * device.last, keyed by packet type.
 */
package eu.torrivan.annalisaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The rules the link rests on: framing, the version handshake, subscriptions, the connection
 * failures, and the error log bands that the status packets feed.
 */
public class LinkTest extends AppTestBase {

    /**
     * Builds a 33-byte name payload: the index byte, then the ASCII name, padded with zeros. A
     * name longer than 32 bytes makes arraycopy throw.
     */
    private static byte[] name(int index, String name) {
        byte[] p = Arrays.copyOf(new byte[]{(byte) index}, 33);
        byte[] ascii = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, p, 1, ascii.length);
        return p;
    }

    /** Waits without running the main looper, so that no ping goes out meanwhile. */
    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // This polls up to 500 times at 10 ms, about 5 s, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void framesWithBadCrcsAreDroppedResyncedOrResent() throws Exception {
        // "123456789" must give 0xf4, the usual check string for this CRC, and an empty range must
        // give 0.
        assertEquals((byte) 0xf4, Util.crc8("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9));
        assertEquals(0, Util.crc8(new byte[0], 0, 0));
        connect();

        byte[] bad = DeviceStandIn.frame(0x25, name(3, "Bad"));
        // Flipping the low bit of the last byte, the CRC, gets the frame dropped, so name slot 3
        // keeps "Preset 4".
        bad[bad.length - 1] ^= 1;
        device.sendRaw(bad);
        // junk before a frame: the header window slides on byte by byte until it fits
        device.sendRaw(new byte[]{0x55, 0x25, 0x00});
        device.send(0x25, name(5, "Resynced"));
        until(() -> AnnaLisa.annaLisa.names[5].equals("Resynced"));
        assertEquals("Preset 4", AnnaLisa.annaLisa.names[3]);

        // a CRC error reported by the device makes the app send its last packet again
        int requests = device.count(0x24);
        BluetoothComm.btComm.sendPacket(BluetoothComm.BT_REQUEST_NAME, 1, new byte[]{1});
        device.send(BluetoothComm.BT_MESSAGE_CRC, new byte[0]);
        // Two more 0x24 packets are expected: the request itself and its resend after the device's
        // CRC report.
        waitFor(() -> device.count(0x24) == requests + 2);
    }

    @Test
    public void versionIsAskedAgainUntilTheFpgaIsReady() {
        device.fpgaVersion = 0;
        start();
        // While the device reports FPGA version 0, the app asks for the version again. Once it
        // reports 2, the app loads the device once and subscribes with 0x11.
        until(() -> device.count(0x01) == 1);
        device.fpgaVersion = 2;
        until(() -> AnnaLisa.annaLisa != null && device.subscriptions == 0x11);
        assertEquals(2, device.count(0x01));
        assertEquals(1, device.count(0x2C));
    }

    @Test
    public void aDeviceThatNeverGetsReadyIsConnectedWithoutLoading() {
        device.fpgaVersion = 0;
        start();
        until(() -> AnnaLisa.annaLisa != null);
        // The app gives up after exactly five version requests and stays connected. It sends no
        // load request (0x2C) and no subscription packet (0x04).
        assertEquals(5, device.count(0x01));
        assertEquals(0, device.count(0x2C));
        assertEquals(0, device.count(0x04));
    }

    @Test
    public void subscriptionsFollowTheScreens() {
        connect();
        open("levels");
        subscribed(0x13);
        open("bitscope");
        subscribed(0x15);
        int sent = device.count(0x04);
        // Neither call sends a 0x04 packet. One mask is already partly set, and the other was
        // never subscribed.
        BluetoothComm.btComm.addSubscription((short) 0x05);  // partly subscribed: ignored
        BluetoothComm.btComm.removeSubscription(BluetoothComm.BT_SUBSCRIPTION_CHANNELSTATUS);  // not subscribed
        pings(1);
        assertEquals(sent, device.count(0x04));
    }

    @Test
    public void noBluetoothAdapter() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        until(() -> message().equals("This device has no Bluetooth."));
    }

    @Test
    public void bluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        until(() -> message().startsWith("Bluetooth is off."));
    }

    @Test
    public void aPairedDeviceWithoutANameIsPassedOver() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // A LinkedHashSet keeps insertion order, so the app meets the unnamed device before the
        // named one. connect() still succeeds.
        bonded.add(adapter.getRemoteDevice("00:11:22:33:44:88"));  // its name is not known
        bonded.addAll(adapter.getBondedDevices());
        shadowOf(adapter).setBondedDevices(bonded);
        connect();
    }

    @Test
    public void noDevicePaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(headset).setName("Headset");
        // The only paired device has a name the app does not connect to.
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        start();
        until(() -> message().startsWith("No device paired."));
    }

    @Test
    public void cannotConnectTriesTheNextPairedDevice() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice first = adapter.getRemoteDevice(DeviceStandIn.MAC);
        BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(first).setName(DeviceStandIn.NAME);
        shadowOf(second).setName("RNBT-2");
        // The list order makes the failing device come first, so the app must move on to RNBT-2.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(first, second)));
        BluetoothSocket socket = first.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.close();  // the shadow throws the exception on connecting a closed socket
        shadowOf(socket).setConnectException(new IOException("refused"));
        start();
        List<String> messages = new ArrayList<>();
        ((TextView) view(R.id.message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                messages.add(s.toString());
            }
        });
        // both devices are tried, one after the other
        until(() -> messages.contains("Connecting to RNBT-1..") && messages.contains("Connecting to RNBT-2.."));
        assertTrue(messages.contains("Cannot connect. Trying the next paired device.."));
    }

    @Test
    public void aLostLinkReturnsToStatusAndReconnects() {
        connect();
        open("about");
        BluetoothComm lost = BluetoothComm.btComm;
        lost.interrupt();  // the link breaks: the blocked read fails
        until(() -> message().equals("Connection lost. Reconnecting.."));
        assertNull(AnnaLisa.annaLisa);
        until(() -> AnnaLisa.currentFragment instanceof ItemStatus && BluetoothComm.btComm != lost);
        until(() -> !lost.btCommHandler.hasMessages(65535));  // its watchdog ends with it
    }

    @Test
    public void aLinkLostWithinAPacketIsReported() throws InterruptedException {
        connect();
        // the header of a 2000-byte packet, and then the link breaks while its payload is read
        device.sendRaw(Arrays.copyOf(DeviceStandIn.frame(0x25, new byte[1999]), 4));
        Thread.sleep(300);
        BluetoothComm.btComm.interrupt();
        until(() -> message().equals("Connection lost. Reconnecting.."));
    }

    @Test
    public void aDeviceEndingTheLinkIsReconnected() {
        connect();
        BluetoothComm ended = BluetoothComm.btComm;
        // The device closes its end, which the app reports and follows with a new connection.
        device.stop();
        until(() -> message().startsWith("The device ended the connection."));
        assertNull(AnnaLisa.annaLisa);
        until(() -> BluetoothComm.btComm != ended);
    }

    private static int[] severities(ErrorLog log) {
        // Lists the severities in the log's order, newest first.
        return log.entries.stream().mapToInt(e -> e.severity).toArray();
    }

    /**
     * Applies the change, waits until the app has decoded it, then lets one ping go by, so each
     * value arrives in its own status packet.
     */
    private void status(Runnable change, java.util.function.BooleanSupplier decoded) {
        change.run();
        until(decoded);
        pings(1);
    }

    @Test
    public void logsTakeAnEntryWhenAValueMovesToAnotherBand() {
        plugBnc();
        connect();
        AnnaLisa a = AnnaLisa.annaLisa;
        for (int level : new int[]{500, 280, 200, 620, 700, 450}) {
            status(() -> device.bnc.level = level, () -> a.bnc_level == level);
        }
        // 500 stays green; then yellow, red, yellow, red, green; newest first
        assertArrayEquals(new int[]{0, 2, 1, 2, 1}, severities(a.bncLevelLog));

        status(() -> device.bnc.jitter = 9, () -> a.bnc_jitter == 9);
        status(() -> device.bnc.freqAvg = 544680, () -> a.bnc_freq_avg == 544680);  // about 47 kHz
        status(() -> device.bnc.sync = 0, () -> a.bnc_sync == 0);
        // Jitter 9 is red, about 47 kHz is yellow, and no lock is red. Each log gets exactly one
        // entry.
        assertArrayEquals(new int[]{2}, severities(a.bncJitterLog));
        assertArrayEquals(new int[]{1}, severities(a.bncFreqLog));
        assertArrayEquals(new int[]{2}, severities(a.bncSyncLog));
        // The caption counts yellow entries as warnings and red ones as errors, and it leaves out
        // the green entry.
        until(() -> text(R.id.status_bnc_level_log).equals("2 warnings, 2 errors"));
    }

    private static void assertArrayEquals(int[] expected, int[] actual) {
        // Compares the arrays' string forms, so a failure prints both arrays.
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }
}
