/*
 * Lets the user load one of four stored device presets and shows their names. onResume registers
 * the fragment as current, wires the four load buttons and fills the labels from
 * AnnaLisa.annaLisa.names. Later BT_NAME_DATA updates refill the labels, and each click passes its
 * index from 0 to 3 straight to BluetoothComm.btComm.loadPreset.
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

public class ItemPresets extends Fragment implements DubEventListener, View.OnClickListener {


    public ItemPresets() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_presets, container, false);
    }

    @Override
    public void onClick(View v) {
        // Button N loads preset N; the click only sends the request and does not touch the labels.
        switch (v.getId()) {
            case R.id.load_preset0:
                BluetoothComm.btComm.loadPreset(0);
                break;
            case R.id.load_preset1:
                BluetoothComm.btComm.loadPreset(1);
                break;
            case R.id.load_preset2:
                BluetoothComm.btComm.loadPreset(2);
                break;
            case R.id.load_preset3:
                BluetoothComm.btComm.loadPreset(3);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this fragment as current before the labels are loaded, so later name data
        // reaches update_presets.
        AnnaLisa.currentFragment = this;
        if (AnnaLisa.annaLisa != null)
            AnnaLisa.annaLisa.setTitle();

        FragmentActivity activity = getActivity();
        activity.findViewById(R.id.load_preset0).setOnClickListener(this);
        activity.findViewById(R.id.load_preset1).setOnClickListener(this);
        activity.findViewById(R.id.load_preset2).setOnClickListener(this);
        activity.findViewById(R.id.load_preset3).setOnClickListener(this);

        update_presets();
    }

    /**
     * Returns early without an activity or a device. Names are read at indices 0 to 3 in label
     * order, so the array needs at least four entries.
     */
    private void update_presets() {
        FragmentActivity activity = getActivity();

        if (activity == null || AnnaLisa.annaLisa == null) {
            return;
        }
        TextView text = activity.findViewById(R.id.preset_label0);
        // Only the first label is checked for null; when it is found, the other three are assumed
        // to be in the same layout.
        if (text != null) {
            int index = 0;

            text.setText(AnnaLisa.annaLisa.names[index ++]);
            text = activity.findViewById(R.id.preset_label1);
            text.setText(AnnaLisa.annaLisa.names[index ++]);
            text = activity.findViewById(R.id.preset_label2);
            text.setText(AnnaLisa.annaLisa.names[index ++]);
            text = activity.findViewById(R.id.preset_label3);
            text.setText(AnnaLisa.annaLisa.names[index ++]);
        }
    }

    @Override
    public void deviceConnected(AnnaLisa annaLisa) {

    }

    @Override
    public void deviceDisconnected() {

    }

    @Override
    public void update(AnnaLisa annaLisa, int message) {
        // Refreshes from the static instance rather than the passed one, and only for name data.
        switch(message) {
            case BluetoothComm.BT_NAME_DATA:
                update_presets();
                break;
        }

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
