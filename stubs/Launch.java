package eu.torrivan.annalisaremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start of the app here, not a test: runs MainActivity on Robolectric (the host) against
 * DeviceStandIn (the device), opens the screen that -Dscreen names (status when none), prints the
 * title and the message line and writes the window to target/screen.png.
 * Run it with: mvn -B test -Dtest=Launch -Dscreen=ID
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Launch {

    @Test
    public void run() throws Exception {
        DeviceStandIn device = DeviceStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceStandIn.idleUntil(() -> AnnaLisa.annaLisa != null && !AnnaLisa.annaLisa.deviceName.isEmpty());

        String screen = System.getProperty("screen", "status");
        ListView list = activity.findViewById(R.id.item_list);
        for (int i = 0; i < MyContent.ITEMS.size(); i++) {
            if (MyContent.ITEMS.get(i).id.equals(screen)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // a few pings, so that the screen shows what the device reports
        long end = System.currentTimeMillis() + 3000;
        DeviceStandIn.idleUntil(() -> System.currentTimeMillis() > end);

        // The grids and meters size themselves in their first draws and draw on a later one.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = null;
        for (int pass = 0; pass < 3; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
            bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Message: " + ((TextView) activity.findViewById(R.id.message)).getText());
        device.stop();
    }
}
