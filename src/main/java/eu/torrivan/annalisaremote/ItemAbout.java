/*
 * Fills the About screen's text views from the shared device object, or shows a no-device message.
 * The same refresh runs on resume, on connect and on every device update message, while a
 * disconnect changes nothing.
 */
package eu.torrivan.annalisaremote;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;

public class ItemAbout extends Fragment implements DubEventListener {

    public ItemAbout() {
        // Required empty public constructor
    }

    private void update_about() {

        FragmentActivity act = getActivity();

        // Without an activity the fragment is detached, so there are no views to fill.
        if (act == null) return;

        TextView line = act.findViewById(R.id.about_bt_mac);

        if (AnnaLisa.annaLisa != null) {
            line.setText("MAC: " + AnnaLisa.annaLisa.btMac);

            line = act.findViewById(R.id.about_serial);
            line.setText("Serial #" + AnnaLisa.annaLisa.serial);

            line = act.findViewById(R.id.about_fpga_version);
            // A negative build number leaves out the third version component.
            if (AnnaLisa.annaLisa.fpga_build >= 0)
                line.setText("FPGA Firmware " + AnnaLisa.annaLisa.fpga_version + "." + AnnaLisa.annaLisa.fpga_subversion + "." + AnnaLisa.annaLisa.fpga_build);
            else
                line.setText("FPGA Firmware " + AnnaLisa.annaLisa.fpga_version + "." + AnnaLisa.annaLisa.fpga_subversion);

            line = act.findViewById(R.id.about_hw_revision);
            line.setText("Hardware revision " + AnnaLisa.annaLisa.fpga_revision);

            line = act.findViewById(R.id.about_fw_version);
            line.setText("Controller Firmware " + AnnaLisa.annaLisa.fw_version + "." + AnnaLisa.annaLisa.fw_subversion);

            StringBuffer tmp = new StringBuffer();

            tmp.append("Last calibration: ");

            // Formats the calibration time in the default time zone; a null value prints (unknown)
            // instead.
            if (AnnaLisa.annaLisa.userCalibration != null) {
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                tmp.append(s.format(AnnaLisa.annaLisa.userCalibration));
            } else {
                tmp.append("(unknown)");
            }

            line = act.findViewById(R.id.about_calibration_date);
            line.setText(tmp.toString());

            line = act.findViewById(R.id.about_battery_level);
            // Maps millivolts linearly to a percentage clamped to 0–100. Example: 3900 mV gives
            // (3900 - 3300) / 6 = 100, 3600 mV gives 50, and anything under 3300 gives 0.
            int level = (AnnaLisa.annaLisa.batteryLevel - 3300) / 6;
            if (level > 100) level = 100;
            else if (level < 0) level = 0;
            // Shows the raw level in volts with two decimals next to the percentage.
            line.setText("Battery: " + String.format("%d%% (%1.2fV)", level, (AnnaLisa.annaLisa.batteryLevel / 1000.0)));
        } else
            line.setText("No device connected.");
    }

    public void onActivityCreated() {

        update_about();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Marks this fragment as the visible one before the title and values are refreshed.
        AnnaLisa.currentFragment = this;

        if (AnnaLisa.annaLisa != null) AnnaLisa.annaLisa.setTitle();

        update_about();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_item_about, container, false);
    }
    /**
     * A disconnect leaves the values shown last in place.
     */
    public void deviceDisconnected() { }

    public void deviceConnected(AnnaLisa a) {
        update_about();
    }

    /**
     * Every update message triggers a full refresh, whatever its type.
     */
    public void update(AnnaLisa a, int message) {
        update_about();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
