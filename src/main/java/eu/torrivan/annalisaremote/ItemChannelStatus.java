package eu.torrivan.annalisaremote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the AES3 channel status bytes of the monitored channel of each port and lets the user
 * choose that channel (spinner position = channel index, pos 0 BNC, 1 SFP).
 */
public class ItemChannelStatus extends Fragment implements DubEventListener, AdapterView.OnItemSelectedListener {

    public ItemChannelStatus() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_channel_status, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnnaLisa.currentFragment = this;
        if (AnnaLisa.annaLisa != null) AnnaLisa.annaLisa.setTitle();

        if (BluetoothComm.btComm != null)
            BluetoothComm.btComm.addSubscription(BluetoothComm.BT_SUBSCRIPTION_CHANNELSTATUS);

        FragmentActivity activity = getActivity();
        String[] channels = new String[64];
        for (int i = 0; i < 64; i++) channels[i] = "Channel " + (i + 1);
        for (int id : new int[]{R.id.chstatus_bnc_channel, R.id.chstatus_sfp_channel}) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, channels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinner = activity.findViewById(id);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
        }
        update_selection();
        update_bytes();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (BluetoothComm.btComm != null)
            BluetoothComm.btComm.removeSubscription(BluetoothComm.BT_SUBSCRIPTION_CHANNELSTATUS);
    }

    private void update_selection() {
        FragmentActivity activity = getActivity();
        if (activity == null || AnnaLisa.annaLisa == null) return;
        ((Spinner) activity.findViewById(R.id.chstatus_bnc_channel)).setSelection(AnnaLisa.annaLisa.config.getChannelStatusMoni(0), false);
        ((Spinner) activity.findViewById(R.id.chstatus_sfp_channel)).setSelection(AnnaLisa.annaLisa.config.getChannelStatusMoni(1), false);
    }

    private void update_bytes() {
        FragmentActivity activity = getActivity();
        if (activity == null || AnnaLisa.annaLisa == null) return;
        for (int port = 0; port < 2; port++) {
            StringBuilder s = new StringBuilder("Channel " + (AnnaLisa.annaLisa.channelStatusMoni[port] + 1) + ":");
            for (int i = 0; i < 24; i++) {
                s.append(i % 8 == 0 ? "\n" : " ").append(String.format("%02X", AnnaLisa.annaLisa.channelStatus[port][i]));
            }
            TextView tv = activity.findViewById(port == 0 ? R.id.chstatus_bnc_bytes : R.id.chstatus_sfp_bytes);
            tv.setText(s.toString());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int port = parent.getId() == R.id.chstatus_sfp_channel ? 1 : 0;
        // Also called when the spinner shows the configured channel; only a change is sent.
        if (AnnaLisa.annaLisa != null && AnnaLisa.annaLisa.config.getChannelStatusMoni(port) != position) {
            AnnaLisa.annaLisa.config.setChannelStatusMoni(port, position);
            AnnaLisa.annaLisa.config.sendChanges();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void deviceConnected(AnnaLisa annaLisa) {

    }

    @Override
    public void deviceDisconnected() {

    }

    @Override
    public void update(AnnaLisa annaLisa, int type) {
        switch (type) {
            case BluetoothComm.BT_CHANNELSTATUS_DATA:
                update_bytes();
                break;
            case BluetoothComm.BT_CONFIG_DATA:
                update_selection();
                break;
        }
    }
}
