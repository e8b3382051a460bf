package eu.torrivan.annalisaremote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the gain panels for the BNC and SFP inputs, refreshed when update() gets config data.
 */
public class ItemGains extends Fragment implements DubEventListener {

    private boolean initialized;

    public ItemGains() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_gains, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnnaLisa.currentFragment = this;
        if (AnnaLisa.annaLisa != null) {
            AnnaLisa.annaLisa.setTitle();
        }

        // The flag is cleared so the first update() after each resume asks the device for gains
        // again.
        initialized = false;
        update_gains();
    }

    /**
     * Does nothing without a device or an attached activity. The Gains views are assumed to be in
     * the layout and are not null-checked.
     */
    public void update_gains() {
        if (AnnaLisa.annaLisa != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Gains gainsBnc = activity.findViewById(R.id.gains_bnc);
                gainsBnc.update();
                Gains gainsSfp = activity.findViewById(R.id.gains_sfp);
                gainsSfp.update();
            }
        }
    }

    @Override
    public void deviceConnected(AnnaLisa aLisa) {

    }

    @Override
    public void deviceDisconnected() {

    }


    public void update(AnnaLisa aLisa, int type) {
        if (!initialized) {
            // one request to the device, once per resume
            if (BluetoothComm.btComm != null) {
                // The request is posted to the Bluetooth handler thread. The flag is set even when
                // btComm is null, so no request goes out later for this resume.
                BluetoothComm.btComm.btCommHandler.sendMessage(
                        BluetoothComm.btComm.btCommHandler.obtainMessage(BluetoothComm.BT_REQUEST_BITSCOPE));
            }
            initialized = true;
        }
        switch (type) {
            case BluetoothComm.BT_CONFIG_DATA:
                update_gains();
                break;
        }
    }
}
