package eu.torrivan.annalisaremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the app's jobs rest on (config change runs, gain steps, level meters, source
 * stepping, SFP check codes), each through MainActivity and the device stand-in.
 */
public class RulesTest extends AppTestBase {
    // GainControl buttons: centres in its 140x160 landscape design box
    private static final float[] P100 = {20, 25}, P10 = {70, 25}, P1 = {120, 25}, GAIN = {70, 80},
            M100 = {20, 135}, M10 = {70, 135}, M1 = {120, 135};
    private static final double MUTE = Double.NEGATIVE_INFINITY;

    private int m22, reloads;

    private FPGAConfiguration cfg() {
        return AnnaLisa.annaLisa.config;
    }

    /** Notes how many set-config packets the device has had so far. */
    private void mark() {
        m22 = device.count(0x22);
    }

    /**
     * Waits until the device has n more set-config packets and the app has taken in the config it
     * reloads after them: the reload asks for name 4 after the config, so a new name marks its end.
     */
    private void settle(int n) {
        String name = "Reload " + ++reloads;
        device.names[4] = name;
        until(() -> device.count(0x22) >= m22 + n && name.equals(AnnaLisa.annaLisa.names[4]));
    }

    /** Payloads of the set-config packets since mark(). */
    private List<byte[]> sets() {
        List<byte[]> out = new ArrayList<>();
        synchronized (device.received) {
            for (byte[] f : device.received) if (f[0] == 0x22) out.add(Arrays.copyOfRange(f, 1, f.length));
        }
        return out.subList(m22, out.size());
    }

    /** A set-config payload: start and length (big-endian), then the bytes. */
    private static byte[] set(int start, int... bytes) {
        byte[] p = new byte[4 + bytes.length];
        p[0] = (byte) (start >> 8);
        p[1] = (byte) start;
        p[2] = (byte) (bytes.length >> 8);
        p[3] = (byte) bytes.length;
        for (int i = 0; i < bytes.length; i++) p[4 + i] = (byte) bytes[i];
        return p;
    }

    /** The 448-byte frame sequence: sources*4 audio slots, then sync. */
    private static int[] seq(int sources) {
        int[] s = new int[448];
        for (int i = 0; i < 448; i++) s[i] = i < sources * 4 ? 0 : 0x20;
        return s;
    }

    @Test
    public void configSendsOnePacketPerChangedRun() {
        connect();
        FPGAConfiguration c = cfg();
        mark();
        c.setTxLevel(7);                 // byte 17: 0x50 -> 0x70
        c.setBNCMode(2);                 // byte 16: 0x52 -> 0x92
        c.setGainVal(0, 0x4000);         // bytes 150-151
        c.setGeneratorPrecise(2, true);  // byte 1472, the image's last
        c.sendChanges();
        settle(3);
        List<byte[]> s = sets();
        assertEquals(3, s.size());
        assertArrayEquals(set(16, 0x92, 0x70), s.get(0));
        assertArrayEquals(set(150, 0x40, 0x00), s.get(1));
        assertArrayEquals(set(1472, 0x01), s.get(2));

        // setters given the value they hold mark nothing
        mark();
        c.setTxLevel(7);
        c.setBNCMode(2);
        c.setGainVal(0, 0x4000);
        c.sendChanges();
        pings(1);
        assertEquals(m22, device.count(0x22));

        // 56 channels at FS 1, not muxed: 28 sources, FO = FS = 1; the same call again changes nothing
        mark();
        c.setGeometry(56, 1, false);
        assertEquals(28, c.getChannelCount());
        assertFalse(c.isMux());
        c.sendChanges();
        c.setGeometry(56, 1, false);
        c.sendChanges();
        settle(2);
        s = sets();
        assertEquals(2, s.size());
        assertArrayEquals(set(16, 0x96, 0x71), s.get(0));
        assertArrayEquals(set(934, seq(28)), s.get(1));

        // muxed: sources double up to 56 and FO goes back to 0
        mark();
        c.setGeometry(28, 1, true);
        assertEquals(56, c.getChannelCount());
        assertTrue(c.isMux());
        c.sendChanges();
        settle(2);
        s = sets();
        assertEquals(2, s.size());
        assertArrayEquals(set(17, 0x70), s.get(0));
        assertArrayEquals(set(934, seq(56)), s.get(1));
    }

    /** Opens Routing and taps its first BNC cell, as a user does; returns the source dialog (BNC ch 1). */
    private AlertDialog sourceDialog() {
        open("routing");
        View grid = view(R.id.routing_bnc);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Draws the GainControl (which places its buttons) and taps the centre of one button. */
    private void tap(GainControl gc, float[] at) {
        if (gc.getWidth() == 0) gc.layout(0, 0, 280, 320);
        int w = gc.getWidth(), h = gc.getHeight();
        float s = Math.min(w / 140f, h / 160f);  // as onSizeChanged: fit, centre the spare space
        gc.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        gc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                (w - 140 * s) / 2 + s * at[0], (h - 160 * s) / 2 + s * at[1], 0));
    }

    /** Taps a button and expects the gain of channel 1 sent as db (0 dB = 32768). */
    private void gainStep(GainControl gc, float[] at, double db) {
        mark();
        tap(gc, at);
        settle(1);
        int v = db == MUTE ? 0 : (int) Math.round(Math.pow(10, db / 20) * 32768);
        assertEquals(1, sets().size());
        assertArrayEquals("gain " + db, set(150, v >> 8, v & 0xff), sets().get(0));
        until(() -> gc.getGain() == cfg().getGain(0));
    }

    /** Taps a button and expects nothing sent. */
    private void gainStays(GainControl gc, float[] at) {
        mark();
        tap(gc, at);
        pings(1);
        assertEquals(m22, device.count(0x22));
    }

    @Test
    public void gainControlStepsAndLimits() {
        connect();
        GainControl gc = sourceDialog().findViewById(R.id.gain_control);
        gainStep(gc, P1, 0.1);
        gainStep(gc, M1, 0);
        gainStep(gc, P100, 6);     // +10 dB clamps at +6
        gainStays(gc, P10);        // already at the top
        gainStep(gc, GAIN, MUTE);  // the field toggles unity -> mute
        gainStep(gc, P10, -70);    // up from mute: the bottom of the range
        gainStep(gc, M10, MUTE);   // below -70 dB: mute
        gainStep(gc, GAIN, 0);     // mute -> unity
        for (int db = -10; db >= -40; db -= 10) gainStep(gc, M100, db);
        gainStays(gc, M1);         // no 0.1 dB steps at -40 dB
        gainStep(gc, M10, -41);
        gainStays(gc, P1);         // nor below
        gainStep(gc, GAIN, MUTE);
        gainStep(gc, P100, -70);   // up from mute: the bottom of the range
        gainStays(gc, P1);         // nor at the bottom (-70 dB reads back as -70.3)
        gainStays(gc, M1);
    }

    /** A canvas that keeps the text drawn on it. */
    private static class Captions extends Canvas {
        final List<String> texts = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /** Feeds one levels update (peak and RMS of the first channels, the rest silent) and returns the
     *  detail view's captions: per BNC channel its number, peak and RMS. */
    private static List<String> feed(Levels lv, int[] peak, int[] rms) {
        short[] p = new short[128], r = new short[128];
        Arrays.fill(p, (short) -32768);
        Arrays.fill(r, (short) -32768);
        for (int i = 0; i < peak.length; i++) p[i] = (short) peak[i];
        for (int i = 0; i < rms.length; i++) r[i] = (short) rms[i];
        lv.update(p, r);
        Captions c = new Captions();
        lv.draw(c);
        return c.texts;
    }

    @Test
    public void levelsHoldPeaksAndLimitFallAndRise() {
        plugBnc();
        connect();
        open("levels");
        until(() -> AnnaLisa.annaLisa.bnc_ch_min == 64);
        Levels lv = view(R.id.levels);
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));  // detail view
        // ch 1 peak -20 dB, then -60: held 10 updates, falls 11.7 dB each, not below -60
        String[] peak1 = {"-20.0", "-20.0", "-20.0", "-20.0", "-20.0", "-20.0", "-20.0", "-20.0", "-20.0",
            "-20.0", "-20.0", "-31.7", "-43.4", "-55.1", "-60.0"};
        // ch 1 RMS from no level to -50 dB, down to -90 (11.7 dB steps), then up to -10 (23.4 dB steps)
        String[] rms1 = {"-50.0", "-61.7", "-73.4", "-85.1", "-90.0", "-66.6", "-43.2", "-19.8", "-10.0"};
        for (int s = 1; s <= 15; s++) {
            // peaks of ch 2-5 after -20 dB: -138.5 (taken), -138.4 (decays), no level (taken), -10 at update 5;
            // ch 6 at -0.5 dB
            int[] peak = s == 1 ? new int[] {-200, -200, -200, -200, -200, -5}
                    : new int[] {-600, -1385, -1384, -32768, s == 5 ? -100 : -600, -5};
            // RMS of ch 2-4 after -50 dB: -138.5 (taken), -138.4 and -52 (fall 11.7 dB at most)
            int[] rms = s == 1 ? new int[] {-500, -500, -500, -500}
                    : new int[] {s < 6 ? -900 : -100, -1385, -1384, -520};
            List<String> t = feed(lv, peak, rms);
            assertEquals("1", t.get(0));
            assertEquals("peak, update " + s, peak1[s - 1], t.get(1));
            if (s <= rms1.length) assertEquals("rms, update " + s, rms1[s - 1], t.get(2));
            assertEquals("-0.5", t.get(16));  // ch 6: the minus sign stays below 1 dB
            if (s == 2) assertEquals(Arrays.asList("-138.5", "-61.7", "-52.0"), Arrays.asList(t.get(5), t.get(8), t.get(11)));
            if (s == 12) {
                assertEquals(Arrays.asList("-138.5", "-31.7", "-\u221e", "-10.0"),
                        Arrays.asList(t.get(4), t.get(7), t.get(10), t.get(13)));
            }
        }
    }

    @Test
    public void nextSourceWrapsInItsGroupAndArrowsWrapTheDestination() {
        connect();
        AlertDialog d = sourceDialog();  // dest 0
        // {source at dest 2i, source "Next source to next" puts on dest 2i+1}
        int[][] cases = {{63, 0}, {127, 64}, {129, 128}, {133, 130}, {194, 192}, {207, 195}, {255, 255}, {130, 131}};
        String[] names = {"BNC 1", "SFP 1", "Source 128", "Source 130", "Source 192", "Source 195", "N/C", "Source 131"};
        mark();
        for (int i = 0; i < cases.length; i++) cfg().setAudioRouting(2 * i, cases[i][0]);
        cfg().sendChanges();
        settle(cases.length);
        TextView title = d.findViewById(R.id.routingSourceTitle);
        View left = d.findViewById(R.id.routingSrcLeft), right = d.findViewById(R.id.routingSrcRight);
        left.performClick();
        assertEquals("Source for SFP, ch 64: SFP 64", title.getText().toString());
        right.performClick();
        assertEquals("Source for BNC, ch 1: BNC 64", title.getText().toString());
        for (int i = 0; i < cases.length; i++) {
            int dest = 2 * i + 1;
            mark();
            d.findViewById(R.id.routingSrcPlusDstPlus).performClick();
            settle(1);
            assertArrayEquals("from " + cases[i][0], set(20 + dest, cases[i][1]), device.last(0x22));
            assertEquals(cases[i][1], cfg().getAudioRouting(dest));
            assertEquals("Source for BNC, ch " + (dest + 1) + ": " + names[i], title.getText().toString());
            right.performClick();
        }
    }

    /** The SFP table's rows, each the texts of its cells joined by "|". */
    private List<String> sfpRows() {
        List<String> rows = new ArrayList<>();
        TableLayout t = view(R.id.sfp_tablelayout);
        for (int i = 0; t != null && i < t.getChildCount(); i++) {
            TableRow r = (TableRow) t.getChildAt(i);
            StringBuilder s = new StringBuilder();
            for (int j = 0; j < r.getChildCount(); j++) s.append(j > 0 ? "|" : "").append(((TextView) r.getChildAt(j)).getText());
            rows.add(s.toString());
        }
        return rows;
    }

    /** Plugs a module with these pages, opens SFP anew and waits until its table ends with last. */
    private List<String> sfpTable(byte[] p50, byte[] p51, String last) {
        device.sfpPage50 = null;  // the old module is pulled first
        until(() -> AnnaLisa.annaLisa.sfp == null);
        device.sfpPage51 = p51;
        device.sfpPage50 = p50;
        open("about");
        open("sfp");
        until(() -> {
            List<String> r = sfpRows();
            return !r.isEmpty() && r.get(r.size() - 1).startsWith(last);
        });
        return sfpRows();
    }

    @Test
    public void sfpTableFollowsTheCheckCodes() {
        connect();
        List<String> rows = sfpTable(page50("ACME"), page51(), "Data Ready Bar State:");
        int serial = rows.indexOf("SFP MSA Serial ID"), ext = rows.indexOf("Extended Fields"),
                alarms = rows.indexOf("Alarm and Warning Thresholds"), cal = rows.indexOf("Calibration Constants"),
                live = rows.indexOf("Real-Time Diagnostic and Control Registers");
        assertTrue(rows.toString(), serial == 0 && serial < ext && ext < alarms && alarms < cal && cal < live);
        List<String> rx = new ArrayList<>();
        double[] k = {4, 3, 2, 1, 0.5};
        for (int i = 0; i < 5; i++) rx.add("Rx_PWR(" + (4 - i) + "):|" + String.format("%1.1f", k[i]));
        assertEquals(rx, rows.subList(cal + 1, cal + 6));
        // RX power = (4*2^4 + 3*2^3 + 2*2^2 + 1*2 + 0.5) tenths of a uW = 9.85 uW = -20.1 dBm
        assertTrue(rows.contains("RX Power:|" + String.format("%.1f dB", -20.1)));

        byte[] p = page50("ACME");
        p[95]++;
        rows = sfpTable(p, page51(), "Extended field check code failed");
        assertEquals("Extended Fields", rows.get(rows.size() - 2));

        p = page51();
        p[95]++;
        rows = sfpTable(page50("DMI"), p, "DMI Check Code invalid");
        assertFalse(rows.contains("Alarm and Warning Thresholds"));

        p = page50("ACME");
        p[63]++;
        assertEquals(Collections.singletonList("Check Code failed"), sfpTable(p, page51(), "Check Code failed"));

        // above 25.4 GBd: byte 66 is the rate in 250 MBd steps
        p = page50("FAST");
        p[12] = (byte) 0xff;
        p[66] = 104;
        p[63] = sum(p, 0, 63);
        p[95] = sum(p, 64, 95);
        rows = sfpTable(p, page51(), "Data Ready Bar State:");
        assertTrue(rows.toString(), rows.contains("Extended Signalling Rate:|26000 MBd"));
    }
}
