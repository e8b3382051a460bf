/*
 * Hosts two BitScope views, one for the BNC port and one for SFP, and feeds both from the shared
 * device's bitscope data. A global layout listener passes the root view's width to both views
 * whenever it changes. While resumed, the fragment holds a bit scope subscription on the Bluetooth
 * link and redraws on each bitscope data message.
 */
package eu.torrivan.annalisaremote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class ItemBitScope extends Fragment implements DubEventListener, ViewTreeObserver.OnGlobalLayoutListener {

    View rootView;

    /**
     * Width last passed to the scopes; it starts at 0, so the first layout with a nonzero width is
     * forwarded.
     */
    int lastWidth;

    public ItemBitScope() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_item_bit_scope, container, false);

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The listener stays registered, so every later layout pass is checked as well.
        vto.addOnGlobalLayoutListener(this);

        return rootView;
    }

    public void onGlobalLayout() {

        int w = rootView.getWidth();

        // Layout passes that leave the width unchanged are skipped, so the scopes are not resized
        // on every pass.
        if (w != lastWidth) {
            FragmentActivity act = getActivity();
            if (act != null) {
            	BitScope bitscope = act.findViewById(R.id.bitscope_bnc);
                bitscope.setNewWidth(w);
                bitscope = act.findViewById(R.id.bitscope_sfp);
                bitscope.setNewWidth(w);
            }
            // Recorded even when no activity is attached, so the same width is not retried until
            // it changes.
            lastWidth = w;
        }
    }


    public void onResume() {
        super.onResume();

        AnnaLisa.currentFragment = this;

        if (AnnaLisa.annaLisa != null) AnnaLisa.annaLisa.setTitle();

        if (BluetoothComm.btComm != null) {
            // The bit scope subscription is added on resume and removed in onPause, so updates only
            // arrive while the fragment is visible.
            BluetoothComm.btComm.addSubscription(BluetoothComm.BT_SUBSCRIPTION_BITSCOPE);
        }

        // Draws the data already held without waiting for the first message.
        this.update_bitscope();
    }

    public void onPause() {
        super.onPause();

        if (BluetoothComm.btComm != null)
            BluetoothComm.btComm.removeSubscription(BluetoothComm.BT_SUBSCRIPTION_BITSCOPE);
    }

    public void update_bitscope() {

        if (AnnaLisa.annaLisa == null) return;

        FragmentActivity act = getActivity();

        if (act == null) return;

        BitScope bitscope = act.findViewById(R.id.bitscope_bnc);

        // Both scopes receive the same bitscope object.
        bitscope.update(AnnaLisa.annaLisa.bitscope);

        bitscope = act.findViewById(R.id.bitscope_sfp);

        bitscope.update(AnnaLisa.annaLisa.bitscope);
}
    public void deviceDisconnected() {
    }

    public void deviceConnected(AnnaLisa a) {
    }


    public void update(AnnaLisa a, int message) {
        // Only bit scope data triggers a refresh; all other messages are ignored.
        if (message == BluetoothComm.BT_BITSCOPE_DATA) {
            update_bitscope();
        }
    }


}
