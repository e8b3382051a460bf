package eu.torrivan.annalisaremote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class ItemRouting extends Fragment implements DubEventListener {

    private boolean initialized;

    public ItemRouting() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_item_routing, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();


        AnnaLisa.currentFragment = this;
        if (AnnaLisa.annaLisa != null)
            AnnaLisa.annaLisa.setTitle();

        // Cleared on every resume, so the first update() after coming back sends the request again.
        this.initialized = false;

        update_routing();

    }

    @Override
    public void deviceConnected(AnnaLisa annaLisa) {

    }

    @Override
    public void deviceDisconnected() {

    }

    /**
     * Both routing views refresh from the shared device state; does nothing with no device or no
     * activity.
     */
    public void update_routing() {
        AnnaLisa annalisa = AnnaLisa.annaLisa;

        if (annalisa == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ((Routing)activity.findViewById(R.id.routing_bnc)).update();
        ((Routing)activity.findViewById(R.id.routing_sfp)).update();
    }

    @Override
    public void update(AnnaLisa annaLisa, int message) {
        // The initialized flag makes sure the request is sent once per resume, whatever message
        // arrives first. It is not sent when no Bluetooth link exists, yet the flag is still set.
        if (initialized == false) {
            // first update after resume: post the request to the Bluetooth handler once
            if (BluetoothComm.btComm != null)
                BluetoothComm.btComm.btCommHandler.sendMessage(BluetoothComm.btComm.btCommHandler.obtainMessage(BluetoothComm.BT_REQUEST_BITSCOPE));
            initialized = true;
        }
        switch (message) {
            case BluetoothComm.BT_CONFIG_DATA:
                update_routing();
                break;
            default:
                break;
        }
    }
}
