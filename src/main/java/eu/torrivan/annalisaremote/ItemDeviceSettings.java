package eu.torrivan.annalisaremote;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Screen that shows and edits the device settings of the connected AnnaLisa. Every user change
 * writes one field and then sends the whole config with sendDeviceConfig().
 */
public class ItemDeviceSettings extends Fragment implements DubEventListener, View.OnClickListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {
    private AnnaLisa annaLisa;

    public ItemDeviceSettings() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_settings, container, false);
    }

    /**
     * Copies the device fields into the widgets. It does nothing until the fragment is attached
     * and annaLisa is set.
     */
    private void updateDeviceConfig() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            if (annaLisa != null) {

                RadioButton r;

                Spinner selectLedBrightness = activity.findViewById(R.id.ledBrightness);
                // Passing false selects without animation. The ledBrightness value is used
                // straight as the spinner position, so it must be a valid index into
                // R.array.ledlevels.
                selectLedBrightness.setSelection(annaLisa.ledBrightness, false);
                EditText edtDeviceName = activity.findViewById(R.id.deviceName);
                edtDeviceName.setText(annaLisa.deviceName);

                // presetLoadMode: 0 = routing only, otherwise everything
                if (annaLisa.presetLoadMode == 0) {
                    r = activity.findViewById(R.id.preset_routing);
                } else {
                    r = activity.findViewById(R.id.preset_everything);
                }
                // The null check skips the radio button if the layout lacks it. Only the chosen
                // button is checked, and its group unchecks the other.
                if (r != null) r.setChecked(true);

                // routingMode: 0 = fixed input, otherwise follow
                if (annaLisa.routingMode == 0) {
                    r = activity.findViewById(R.id.input_select_fixed);
                } else {
                    r = activity.findViewById(R.id.input_select_follow);
                }
                if (r != null) r.setChecked(true);
            }
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // This also runs when onResume sets the adapter or the selection, not only on user picks,
        // so it can send the config back unchanged. Without a device there is nothing to send.
        if (annaLisa == null) return;
        annaLisa.ledBrightness = i;
        annaLisa.sendDeviceConfig();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the Done action stores the name and sends it. Other actions and hardware Enter are
        // ignored, and so is every action without a device.
        if (annaLisa == null) return false;
        switch (i) {
            case EditorInfo.IME_ACTION_DONE:
                annaLisa.deviceName = textView.getText().toString();
                annaLisa.sendDeviceConfig();
        }
        // Returning false lets the default handling run, so the keyboard still closes on Done.
        return false;
    }

    @Override
    public void onClick(View view) {
        // Any click id outside the four cases still reaches sendDeviceConfig() with no field
        // changed. Without a device a click changes nothing.
        if (annaLisa == null) return;
        switch (view.getId()) {
            case R.id.preset_routing:
                annaLisa.presetLoadMode = 0;
                break;
            case R.id.preset_everything:
                annaLisa.presetLoadMode = 1;
                break;
            case R.id.input_select_fixed:
                annaLisa.routingMode = 0;
                break;
            case R.id.input_select_follow:
                annaLisa.routingMode = 1;
                break;
        }
        annaLisa.sendDeviceConfig();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();

        // Registering as the current fragment is what routes later update() calls here.
        AnnaLisa.currentFragment = this;
        if (AnnaLisa.annaLisa != null) {
            AnnaLisa.annaLisa.setTitle();
        }

        //update spinners

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.ledlevels, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        Spinner spinnerLedLevels = activity.findViewById(R.id.ledBrightness);
        spinnerLedLevels.setAdapter(adapter);
        spinnerLedLevels.setOnItemSelectedListener(this);

        activity.findViewById(R.id.preset_routing).setOnClickListener(this);
        activity.findViewById(R.id.preset_everything).setOnClickListener(this);

        activity.findViewById(R.id.input_select_fixed).setOnClickListener(this);
        activity.findViewById(R.id.input_select_follow).setOnClickListener(this);

        TextView deviceNameText = activity.findViewById(R.id.deviceName);
        deviceNameText.setOnEditorActionListener(this);

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The field is set here, before updateDeviceConfig(), so the widgets show the live device
        // state.
        annaLisa = AnnaLisa.annaLisa;

        updateDeviceConfig();
    }

    @Override
    public void deviceConnected(AnnaLisa aLisa) {

    }

    @Override
    public void deviceDisconnected() {

    }


    /**
     * Uses aLisa only while no instance is stored. Device config data is the only type that
     * refreshes the widgets.
     */
    public void update(AnnaLisa aLisa, int type) {
        if (annaLisa == null) annaLisa = aLisa;

        switch (type) {
            case BluetoothComm.BT_DEVICE_CONFIG_DATA:
                updateDeviceConfig();
                break;
        }
    }
}
