/*
 * Drives each job of the app through MainActivity against the test `device`, then checks both what
 * the screens show and which packets and config bytes reach the device. Most tests call connect(),
 * open a screen by name or menu id, and wait with until() for the link traffic, which arrives
 * asynchronously, before asserting. The app's state lives in the static AnnaLisa.annaLisa, and the
 * device's state lives in arrays such as device.config, which the tests read directly. Some tests
 * set AnnaLisa.annaLisa to null to check how a screen draws once the link is gone.
 */
package eu.torrivan.annalisaremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * One test for each job of the app, through MainActivity and the device stand-in.
 */
public class JobsTest extends AppTestBase {

    /**
     * Returns the resource id that the ImageView's drawable was created from, read through the
     * Robolectric shadow, so a test can compare it with ids such as R.mipmap.led_green.
     */
    private int led(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The tests read this payload as a two-byte offset, a two-byte length, then the data. For
     * example, {0, 16, 0, 1, 0xd2} writes the single byte 0xd2 at offset 16.
     */
    private byte[] lastConfigSet() {
        return device.last(0x22);
    }

    @Test
    public void connectLoadsTheDeviceAndTitlesIt() {
        connect();
        // The title takes the device name, and exactly one 0x2C request is counted, so the device
        // was loaded once. Name slots 0 to 3 and 5 then hold the device's names.
        assertEquals("MADI Status - RNBT-1", activity.getTitle().toString());
        assertEquals("Connected.", message());
        assertEquals(1, device.count(0x2C));
        for (int i = 0; i < 4; i++) assertEquals("Preset " + (i + 1), AnnaLisa.annaLisa.names[i]);
        assertEquals("Spare", AnnaLisa.annaLisa.names[5]);
        subscribed(0x11);
        pings(1);
    }

    @Test
    public void madiStatusShowsBothPorts() {
        plugBnc();
        connect();
        until(() -> text(R.id.status_bnc_protocol).equals("OK"));
        assertEquals("Sync", text(R.id.status_bnc_sync));
        assertEquals(R.mipmap.led_green, led(R.id.status_bnc_icon_sync));
        // The expected rate is worked out from the same numbers with the same format string, so it
        // matches whatever rounding %1.1f applies.
        assertEquals(String.format("%1.1f Hz", 1.25E07 / 533333 * 2048.0), text(R.id.status_bnc_samplerate));
        assertEquals("64ch, 48k Frame", text(R.id.status_bnc_format));
        assertEquals("450mV p-p", text(R.id.status_bnc_level));
        assertEquals("<1ns", text(R.id.status_bnc_jitter));
        // no SFP module: its rows are greyed out
        assertFalse(view(R.id.status_sfp_sync).isEnabled());
        assertEquals(R.mipmap.led_grey, led(R.id.status_sfp_icon_sync));
    }

    @Test
    public void errorLogListsTheEntriesNewestFirst() {
        connect();
        plugBnc();
        // This waits for the first sync log entry before sync is dropped, so the later "1 error"
        // comes from the change to 0 alone.
        until(() -> AnnaLisa.annaLisa.bncSyncLog.size() == 1);
        device.bnc.sync = 0;
        until(() -> text(R.id.status_bnc_sync_log).equals("1 error"));

        view(R.id.status_bnc_sync_log).performClick();
        until(() -> AnnaLisa.currentFragment instanceof ErrorLogFragment);
        ListView list = view(R.id.errorList);
        // The list holds two entries, newest first: the "No lock" entry with a red band and the
        // earlier entry with a white band.
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        View older = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) newest.findViewById(R.id.logentry_msg)).getText().toString().contains("No lock"));
        assertEquals(Color.BLACK, ((TextView) newest.findViewById(R.id.logentry_msg)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) newest.findViewById(R.id.logentry_date)).getCurrentTextColor());
        assertEquals(Color.argb(200, 255, 0, 0), ((ColorDrawable) newest.findViewById(R.id.error_horiz).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) older.findViewById(R.id.error_horiz).getBackground()).getColor());

        activity.onBackPressed();  // back on MADI Status, its rows are shown again
        until(() -> text(R.id.status_bnc_sync).equals("No lock"));
    }

    @Test
    public void levelsShowTheMetersAndTheDetailView() throws Exception {
        plugBnc();
        // The raw values are tenths. The detail view shows -60 as "-6.0" and -120 as "-12.0".
        device.peak[0] = -60;
        device.rms[0] = -120;
        connect();
        open("levels");
        subscribed(0x13);
        until(() -> AnnaLisa.annaLisa.peak[0] == -60);
        pings(2);
        Levels levels = view(R.id.levels);
        // The SFP port is unplugged, so its meter is drawn with the no-signal text.
        assertTrue(drawnText(levels).contains("SFP: NO SIGNAL"));

        // A tap at (5, 5) switches the detail view and its caption on, and a second tap at the
        // same point switches them off.
        tapInWindow(levels, 5, 5);
        assertEquals(View.VISIBLE, view(R.id.levelcaption).getVisibility());
        String detail = drawnText(levels);
        assertTrue(detail, detail.contains("-6.0|-12.0|"));
        tapInWindow(levels, 5, 5);
        assertEquals(View.GONE, view(R.id.levelcaption).getVisibility());

        // the screen that is left takes its layout listener off the window
        open("about");
        // This reads the framework's private listener list through reflection. It relies on the
        // field names mOnGlobalLayoutListeners and mData, and it checks that no entry's text names
        // ItemLevels once another screen is open.
        Field listeners = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        listeners.setAccessible(true);
        Object list = listeners.get(activity.getWindow().getDecorView().getViewTreeObserver());
        Field data = list.getClass().getDeclaredField("mData");
        data.setAccessible(true);
        assertFalse(data.get(list).toString().contains("ItemLevels"));
    }

    @Test
    public void bitScopeShowsTheBitsWhileShown() {
        connect();
        open("bitscope");
        subscribed(0x15);
        assertTrue(drawnText(view(R.id.bitscope_bnc)).contains("No signal."));

        plugBnc();
        device.bitscope[0] = 0x1b;  // states 0, 1, 2, 3: fail, "1", "0", "X"
        device.bnc.parity[0] = (byte) 0xfe;  // channel 1 parity error
        // Parity 0xfe leaves only bit 0 clear, so the app's flag for the first BNC channel turns
        // false. The drawing then marks that channel with "!".
        until(() -> AnnaLisa.annaLisa.bitscope[0] == 0x1b && !AnnaLisa.annaLisa.protocol_parity[0][0]);
        String drawn = drawnText(view(R.id.bitscope_bnc));
        assertFalse(drawn.contains("No signal."));
        assertTrue(drawn, drawn.contains("1|0|X|"));
        assertTrue(drawn.contains("!"));

        open("about");
        // Leaving the bitscope drops its subscription, and the mask returns to the status value
        // 0x11.
        subscribed(0x11);
    }

    @Test
    public void madiConfigShowsAndSendsTheConfiguration() {
        connect();
        open("madi");
        assertTrue(((RadioButton) view(R.id.madi_clock_intern)).isChecked());
        assertTrue(((RadioButton) view(R.id.madi_bnc_al)).isChecked());
        // The defaults are internal clock, the BNC option shown, and TX level spinner position 4.
        assertEquals(4, ((Spinner) view(R.id.madi_bnc_txlevel)).getSelectedItemPosition());

        view(R.id.madi_bnc_thru).performClick();
        until(() -> device.config[4][16] == (byte) 0xd2);
        assertArrayEquals(new byte[]{0, 16, 0, 1, (byte) 0xd2}, lastConfigSet());

        ((Spinner) view(R.id.madi_bnc_txlevel)).setSelection(2);
        until(() -> device.config[4][17] == 0x30);

        EditText rate = view(R.id.madi_samplerate);
        String shown = rate.getText().toString();
        // Text that is not a number is rejected on DONE, and the field goes back to the text it
        // showed before.
        rate.setText("fast");
        rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(shown, rate.getText().toString());
        rate.setText("44100");
        rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 1.31072E14 / 44100 is about 2972154195, which is more than Integer.MAX_VALUE. Casting
        // through long keeps the low 32 bits (-1322813101), which matches the signed big-endian
        // getInt of bytes 418 to 421. A plain (int) cast would clamp to Integer.MAX_VALUE instead.
        int increment = (int) (long) (1.31072E14 / 44100);
        until(() -> ByteBuffer.wrap(device.config[4], 418, 4).getInt() == increment);
    }

    private AlertDialog openSourceDialog(int gridId) {
        View grid = view(gridId);
        // The grid is drawn before the tap so it has laid out its cells. The tap at 1.5/8 of the
        // width and 0.5/8 of the height lands in the middle of the cell in the first row and
        // second column of an 8 by 8 layout.
        drawnText(grid);
        tap(grid, grid.getWidth() * 1.5f / 8, grid.getHeight() * 0.5f / 8);  // row 1, column 2
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Taps the cell of the routing source dialog that stands for the source as the app lays the
     * dialog out: scrolled into the dialog's window, through the window.
     */
    private static void tapSource(RoutingSource rs, int source) throws Exception {
        // The dialog must be laid out before its height can be compared or a canvas of that size
        // made.
        until(() -> rs.getHeight() > 0);
        assertEquals(rs.getLayoutParams().height, rs.getHeight());  // as high as its setSize() makes it
        // its draw makes the cells' touch areas
        rs.draw(new Canvas(Bitmap.createBitmap(rs.getWidth(), rs.getHeight(), Bitmap.Config.ARGB_8888)));
        // The cells are read from the private sourceButtons list through reflection.
        Field f = RoutingSource.class.getDeclaredField("sourceButtons");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") List<SourceRectangle> cells = (List<SourceRectangle>) f.get(rs);
        // The view is scanned in 4-pixel steps, and the first point whose cell returns the wanted
        // source is used. The 6 by 6 rectangle is scrolled on screen, and its centre, 3 pixels in,
        // is tapped.
        for (int y = 0; y < rs.getHeight(); y += 4) {
            for (int x = 0; x < rs.getWidth(); x += 4) {
                for (SourceRectangle cell : cells) {
                    if (cell.isSource(x, y) == source) {
                        rs.requestRectangleOnScreen(new Rect(x, y, x + 6, y + 6), true);
                        tapInWindow(rs, x + 3, y + 3);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no cell for source " + source);
    }

    @Test
    public void routingChoosesSourcesAndGenerators() throws Exception {
        connect();
        open("routing");
        AlertDialog dialog = openSourceDialog(R.id.routing_bnc);
        View grid = view(R.id.routing_bnc);
        // The finger goes down inside the grid but is lifted beside it, so no new dialog is made
        // and the latest dialog is still the same one.
        tap(grid, grid.getWidth() + 5, 5);  // a finger lifted beside the grid opens nothing
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        RoutingSource rs = dialog.findViewById(R.id.routing_source);
        TextView title = dialog.findViewById(R.id.routingSourceTitle);
        assertEquals("Source for BNC, ch 2: BNC 2", title.getText().toString());

        // Channel n of a port is stored at config byte 20 + n, with BNC channels counted from 0
        // and SFP channels from 64. Routing BNC ch 2 (index 1) from source 64 sets byte 21 to 64,
        // which the title shows as "SFP 1". Tapping the same source again stores 255.
        tapSource(rs, 64);
        until(() -> device.config[4][21] == 64);
        assertEquals("Source for BNC, ch 2: SFP 1", title.getText().toString());
        tapSource(rs, 64);  // the routed source again: un-route
        until(() -> device.config[4][21] == (byte) 255);

        dialog.findViewById(R.id.routingSrcRight).performClick();
        assertEquals("Source for BNC, ch 3: BNC 3", title.getText().toString());
        // Copying to ch 4 writes source index 2 (BNC 3) into byte 23, since 20 + 3 = 23.
        dialog.findViewById(R.id.routingSrcDstPlus).performClick();  // copy BNC 3 on to ch 4
        until(() -> device.config[4][23] == 2);
        tapSource(rs, 1024);  // the generator 1 frequency label is no source
        assertEquals("Source for BNC, ch 4: BNC 3", title.getText().toString());

        tapSource(rs, 1025);  // "Configure.." opens the generator dialog
        AlertDialog generators = ShadowAlertDialog.getLatestAlertDialog();
        ((BCDEncoder) generators.findViewById(R.id.genFreq1)).setValue(1000);
        BCDEncoder gen2 = generators.findViewById(R.id.genFreq2);
        gen2.setValue(5);
        until(() -> gen2.getWidth() > 0);
        // the tenths digit up three times and down once: 5.2 Hz, not a hair below
        for (float y : new float[]{0.25f, 0.25f, 0.25f, 0.75f}) tap(gen2, gen2.getWidth() * 6 / 6.5f, gen2.getHeight() * y);
        assertEquals(5.2, gen2.getValue(), 0);
        generators.findViewById(R.id.genClose).performClick();
        assertFalse(generators.isShowing());
        // The frequency is read back from the app's config, not from the encoder, and it is
        // allowed 0.01 around 5.249.
        until(() -> Math.abs(AnnaLisa.annaLisa.config.getGeneratorFrequency(2) - 5.249) < 0.01
                && device.config[4][1470] != 0);
        // Worked example: 1000.04 * 2^24 / 48000 rounds to 349539314. Shifting right by 16 gives
        // 5333, whose low byte, 213, must be the value at byte 1465.
        assertEquals(Math.round(1000.04 * (1 << 24) / 48000.0) >> 16, device.config[4][1465] & 0xff);

        dialog.findViewById(R.id.routingSrcClose).performClick();
        assertFalse(dialog.isShowing());
        AnnaLisa.annaLisa = null;  // the link is gone before the screen is: the grid draws no sources
        assertFalse(drawnText(grid).contains("BNC"));
    }

    @Test
    public void gainsOpenTheSourceDialog() throws Exception {
        connect();
        open("gains");
        assertTrue(drawnText(view(R.id.gains_sfp)).contains("0.0"));
        AlertDialog dialog = openSourceDialog(R.id.gains_sfp);
        assertEquals("Source for SFP, ch 2: SFP 2",
                ((TextView) dialog.findViewById(R.id.routingSourceTitle)).getText().toString());
        // Source 0 for SFP ch 2 (index 65) is stored at byte 20 + 65 = 85.
        tapSource(dialog.findViewById(R.id.routing_source), 0);
        until(() -> device.config[4][20 + 65] == 0);
        View grid = view(R.id.gains_sfp);
        // The finger is lifted below the grid, so again no new dialog is made.
        tap(grid, 5, grid.getHeight() + 5);  // a finger lifted below the grid opens nothing
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        AnnaLisa.annaLisa = null;  // the link is gone before the screen is: the grid draws no gains
        assertFalse(drawnText(grid).contains("0.0"));
    }

    @Test
    public void presetsLoadIntoTheActiveConfiguration() {
        device.config[2][17] = 0x70;  // TX level 7
        connect();
        open("presets");
        assertEquals("Preset 3", text(R.id.preset_label2));
        // The second load button loads preset index 2, labelled "Preset 3". The device receives a
        // 0x28 packet with payload {2}. The loaded name lands in slot 4 and the TX level in the
        // active config.
        view(R.id.load_preset2).performClick();
        until(() -> AnnaLisa.annaLisa.config.getTxLevel() == 7 && AnnaLisa.annaLisa.names[4].equals("Preset 3"));
        assertArrayEquals(new byte[]{2}, device.last(0x28));
        open("madi");
        // TX level 7 appears as spinner position 6.
        assertEquals(6, ((Spinner) view(R.id.madi_bnc_txlevel)).getSelectedItemPosition());
    }

    @Test
    public void channelStatusShowsTheMonitoredChannel() {
        device.sfp.channelStatus[0] = (byte) 0x85;
        connect();
        open("channelstatus");
        subscribed(0x19);
        ((Spinner) view(R.id.chstatus_sfp_channel)).setSelection(4);
        until(() -> device.config[4][1464] == 4);
        // 0x05b8 is 1464, so this writes one byte, 4, at the offset the spinner's channel is
        // stored in.
        assertArrayEquals(new byte[]{0x05, (byte) 0xb8, 0, 1, 4}, lastConfigSet());
        // Position 4 shows as "Channel 5". The first status byte, 0x85, set on the SFP side, is
        // printed in hex.
        until(() -> text(R.id.chstatus_sfp_bytes).startsWith("Channel 5:\n85 00"));
        assertTrue(text(R.id.chstatus_bnc_bytes).startsWith("Channel 1:\n00"));
        open("status");
        subscribed(0x11);
    }

    @Test
    public void sfpShowsTheModulesTable() {
        connect();
        open("sfp");
        until(() -> view(R.id.sfp_null).getVisibility() == View.VISIBLE);
        assertEquals("No SFP module", text(R.id.sfp_null));

        device.sfpPage51 = page51();
        device.sfpPage50 = page50("ACME");
        until(() -> view(R.id.sfp_scrollview).getVisibility() == View.VISIBLE && view(ItemSFP.ID_TEMP) != null);
        assertEquals(View.GONE, view(R.id.sfp_null).getVisibility());
        TableLayout table = view(R.id.sfp_tablelayout);
        TableRow vendor = (TableRow) table.getChildAt(1);
        assertEquals("ACME (OUI 00-00-00)", ((TextView) vendor.getChildAt(1)).getText().toString());
        assertEquals("0.0 C", text(ItemSFP.ID_TEMP));
        // the live values are asked for again every second
        byte[] live = page51();
        live[96] = 25;  // raw 6400: 25 degrees at 1/256 each ...
        live[84] = 1;   // ... with the external calibration's T(Slope) 1.0 (0x0100) ...
        live[86] = -1;  // ... and T(Offset) -256 (0xff00): 24 degrees
        // The byte at 95 is refilled with sum(live, 0, 95) after the edits, so it matches the
        // changed bytes.
        live[95] = sum(live, 0, 95);
        device.sfpPage51 = live;
        until(() -> text(ItemSFP.ID_TEMP).equals("24.0 C"));
        menu(R.id.menu_device_settings);
        // The SFP screen builds its table again on return, so ID_TEMP must exist again and still
        // show the latest value.
        activity.onBackPressed();  // back on SFP, the table is built again
        until(() -> view(ItemSFP.ID_TEMP) != null && text(ItemSFP.ID_TEMP).equals("24.0 C"));
    }

    @Test
    public void aboutShowsTheDevice() {
        connect();
        open("about");
        assertEquals("MAC: 00:11:22:33:44:55", text(R.id.about_bt_mac));
        assertEquals("Serial #4711", text(R.id.about_serial));
        assertEquals("FPGA Firmware 2.1.7", text(R.id.about_fpga_version));
        assertEquals("Controller Firmware 1.4", text(R.id.about_fw_version));
        assertEquals("Hardware revision 3", text(R.id.about_hw_revision));
        assertEquals("Last calibration: (unknown)", text(R.id.about_calibration_date));
        assertEquals("Battery: 100% (3.90V)", text(R.id.about_battery_level));
    }

    @Test
    public void deviceSettingsAreShownAndSent() {
        connect();
        menu(R.id.menu_device_settings);
        until(() -> AnnaLisa.currentFragment instanceof ItemDeviceSettings);
        // The device's LED brightness shows as spinner position 2, and its name fills the text
        // field.
        assertEquals(2, ((Spinner) view(R.id.ledBrightness)).getSelectedItemPosition());
        EditText name = view(R.id.deviceName);
        assertEquals("RNBT-1", name.getText().toString());

        name.setText("Studio");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        view(R.id.input_select_follow).performClick();
        ((Spinner) view(R.id.ledBrightness)).setSelection(3);
        // The name is sent on DONE, the follow option sets routing mode 1, and spinner position 3
        // is sent as brightness 3. The wait needs all three.
        until(() -> device.routingMode == 1 && device.ledBrightness == 3 && "Studio".equals(device.deviceName));
        until(() -> activity.getTitle().toString().equals("Studio"));
    }

    @Test
    public void expertModeRedrawsTheScreens() {
        connect();
        // Expert mode shows the histogram row on the status screen and the extra MADI row. Turning
        // it off again hides them on the screen that is open.
        assertEquals(View.GONE, view(R.id.status_bnc_sync_histo_row).getVisibility());
        menu(R.id.menu_expert_mode);
        assertEquals(View.VISIBLE, view(R.id.status_bnc_sync_histo_row).getVisibility());
        open("madi");
        assertEquals(View.VISIBLE, view(R.id.madi_tx_57).getVisibility());
        menu(R.id.menu_expert_mode);
        assertEquals(View.GONE, view(R.id.madi_tx_57).getVisibility());
    }

    @Test
    public void calibrateShowsTheResultAndTheNewDate() {
        connect();
        device.calibrationResult = 3;
        menu(R.id.menu_calibrate);
        until(() -> message().equals("Calibration failed (error 3)."));
        device.calibrationResult = 0;
        menu(R.id.menu_calibrate);
        until(() -> message().equals("Calibration done.") && AnnaLisa.annaLisa.userCalibration != null);
        // The calibration time is in seconds and must lie within 5 s of the test's clock.
        assertEquals(System.currentTimeMillis() / 1000, device.lastCalibration, 5);
        open("about");
        assertFalse(text(R.id.about_calibration_date).contains("unknown"));
    }

    /**
     * The menu starts a GET_CONTENT picker. The test registers the image under a content URI made
     * from the menu id, then hands that URI back as RESULT_OK, and the app reads the file from it.
     */
    private void updateFirmware(int menuId, byte[] image) {
        menu(menuId);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.parse("content://files/firmware" + menuId);
        shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(image));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
    }

    @Test
    public void firmwareIsSentPageByPage() {
        connect();
        // 1100 bytes make three 512-byte pages: 512, 512 and 76. The last 0x30 packet is still 2 +
        // 512 bytes long, and its second byte is 2, which matches the third page counted from 0.
        updateFirmware(R.id.menu_update_fpga, new byte[1100]);
        until(() -> device.fpgaRebooted);
        assertEquals(3, device.fpgaPages);
        assertEquals(2 + 512, device.last(0x30).length);
        assertEquals(2, device.last(0x30)[1]);
        until(() -> message().startsWith("FPGA update finished."));

        // A 512-byte image fits in one page.
        updateFirmware(R.id.menu_update_controller, new byte[512]);
        until(() -> device.ucRebooted);
        assertEquals(1, device.ucPages);
        until(() -> message().startsWith("Microcontroller update finished."));

        // a file that comes in parts is still sent page by page, whole
        byte[] image = new byte[1024];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        // Each read returns at most 100 bytes, so every page has to be gathered from several
        // reads. The device's page count goes from 1 to 3, and the last 0x40 payload after its
        // 2-byte header equals bytes 512 to 1023 of the image.
        BluetoothComm.btComm.uc_update(new ByteArrayInputStream(image) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        }, 2);
        until(() -> device.ucPages == 3);
        assertArrayEquals(Arrays.copyOfRange(image, 512, 1024), Arrays.copyOfRange(device.last(0x40), 2, 514));
    }

    @Test
    public void factoryResetIsSentAndConfirmed() {
        connect();
        menu(R.id.menu_factory_reset);
        until(() -> message().startsWith("Factory reset finished."));
        // The message alone is not enough; the device must also have recorded the reset.
        assertTrue(device.factoryReset);
    }
}
