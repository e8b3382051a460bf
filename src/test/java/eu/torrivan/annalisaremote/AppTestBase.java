package eu.torrivan.annalisaremote;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Runs MainActivity against the device stand-in, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public abstract class AppTestBase {
    protected DeviceStandIn device;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void installDevice() {
        // the link's state lives in statics, which outlive a test
        BluetoothComm.foundAL = null;
        BluetoothComm.foundIdx = 0;
        BluetoothComm.btComm = null;
        AnnaLisa.annaLisa = null;
        AnnaLisa.currentFragment = null;
        AnnaLisa.expertMode = false;
        device = DeviceStandIn.install();
    }

    @After
    public void stopDevice() {
        if (controller != null) controller.pause().stop().destroy();
        device.stop();
    }

    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app and waits until it has loaded the device's config, names, settings and status. */
    protected void connect() {
        start();
        until(() -> AnnaLisa.annaLisa != null && AnnaLisa.annaLisa.config.getTxLevel() == 5
                && !AnnaLisa.annaLisa.names[5].isEmpty() && !AnnaLisa.annaLisa.deviceName.isEmpty()
                && AnnaLisa.annaLisa.batteryLevel > 0 && activity.getTitle().toString().endsWith(DeviceStandIn.NAME));
    }

    protected static void until(BooleanSupplier cond) {
        DeviceStandIn.idleUntil(cond);
    }

    /** A 64-channel 48 kHz signal in sync on the BNC input, at a good level and jitter. */
    protected void plugBnc() {
        device.bnc.sync = 3;
        device.bnc.chMin = 64;
        device.bnc.chMax = 64;
        device.bnc.freqAvg = 533333;
        device.bnc.level = 450;
        device.bnc.jitter = 1;
    }

    /** Lets n more pings pass, each bringing the subscribed packets. */
    protected void pings(int n) {
        int target = device.count(0x03) + n;
        until(() -> device.count(0x03) >= target);
        until(() -> true);
    }

    protected void subscribed(int mask) {
        until(() -> device.subscriptions == mask);
    }

    protected void open(String id) {
        ListView list = activity.findViewById(R.id.item_list);
        for (int i = 0; i < MyContent.ITEMS.size(); i++) {
            if (MyContent.ITEMS.get(i).id.equals(id)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        until(() -> AnnaLisa.currentFragment != null && id.equals(AnnaLisa.currentFragment.getTag()));
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String message() {
        return text(R.id.message);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected static byte sum(byte[] p, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += p[i];
        return (byte) s;
    }

    /** Serial ID page (0x50): LC SFP with DMM, external calibration and alarms; check codes right. */
    protected static byte[] page50(String vendor) {
        byte[] p = new byte[256];
        p[0] = 3;
        p[2] = 7;
        p[12] = 13;
        System.arraycopy(String.format("%-16s", vendor).getBytes(StandardCharsets.US_ASCII), 0, p, 20, 16);
        p[60] = 0x05;
        p[61] = 0x1e;
        p[92] = 0x40 | 0x10;
        p[93] = (byte) 0x80;
        p[94] = 5;
        p[63] = sum(p, 0, 63);
        p[95] = sum(p, 64, 95);
        return p;
    }

    /** Diagnostics page (0x51): Rx_PWR(4)..(0) = 4, 3, 2, 1, 0.5, RX power ADC 2; check code right. */
    protected static byte[] page51() {
        ByteBuffer b = ByteBuffer.allocate(256).position(56);
        for (float f : new float[] {4, 3, 2, 1, 0.5f}) b.putFloat(f);
        byte[] p = b.putShort(104, (short) 2).array();
        p[95] = sum(p, 0, 95);
        return p;
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        until(() -> true);
    }

    /** A finger down and up at (x, y) of the view. */
    protected static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** A finger down and up at (x, y) of the view, through its window, as a user's tap comes. */
    protected static void tapInWindow(View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        tap(v.getRootView(), at[0] + x, at[1] + y);
    }

    /** The texts the view draws; the custom views size themselves in their first draws. */
    protected static String drawnText(View v) {
        StringBuilder s = new StringBuilder();
        for (int pass = 0; pass < 4; pass++) {
            until(() -> true);
            View root = v.getRootView();
            int w = root.getWidth() > 0 ? root.getWidth() : 1280, h = root.getHeight() > 0 ? root.getHeight() : 800;
            forceLayout(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            if (v.getWidth() == 0 || v.getHeight() == 0) continue;
            Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
            v.draw(canvas);
            ShadowLegacyCanvas shadow = Shadow.extract(canvas);
            s.setLength(0);
            for (int i = 0; i < shadow.getTextHistoryCount(); i++) s.append(shadow.getDrawnTextEvent(i).text).append('|');
        }
        return s.toString();
    }

    private static void forceLayout(View v) {
        v.forceLayout();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) forceLayout(((ViewGroup) v).getChildAt(i));
        }
    }
}
