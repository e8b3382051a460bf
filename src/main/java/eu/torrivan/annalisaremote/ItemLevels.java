/*
 * Fragment that shows live level meters for the connected device. Each resume makes it the current
 * fragment, subscribes to levels over Bluetooth and draws the shared device's peak and rms values,
 * and onPause drops that subscription. A global layout listener passes each change of the root
 * view's size on to the Levels view, and update() redraws the meters when levels data arrives.
 */
package eu.torrivan.annalisaremote;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class ItemLevels extends Fragment implements DubEventListener, ViewTreeObserver.OnGlobalLayoutListener {

    private boolean initialized;
    View v;
    /**
     * The last size starts at 0 by 0, so the first layout with a real size, say 1080 by 600,
     * always counts as a change and reaches setNewSize.
     */
    int lastWidth;
    int lastHeight;

    public ItemLevels() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_item_levels, container, false);

        // The listener runs on every layout pass of the tree, not only on resizes, so
        // onGlobalLayout filters by size itself.
        v.getViewTreeObserver().addOnGlobalLayoutListener(this);

        return v;
    }

    @Override
    public void onGlobalLayout() {
        int newWidth = v.getWidth();
        int newHeight = v.getHeight();

        // The stored size is updated even when no activity or Levels view is found, so that size
        // is not passed on again until it changes.
        if ((newWidth != lastWidth) || (newHeight != lastHeight)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Levels levels = activity.findViewById(R.id.levels);
                if (levels != null) {
                    levels.setNewSize(newWidth, newHeight);
                }
            }
            lastWidth = newWidth;
            lastHeight = newHeight;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The title is refreshed only when a device instance exists.
        AnnaLisa.currentFragment = this;
        if (AnnaLisa.annaLisa != null) {
            AnnaLisa.annaLisa.setTitle();
        }

        initialized = false;
        if (BluetoothComm.btComm != null) {
            // The levels are subscribed here and removed in onPause, so each resume is paired with
            // one pause.
            BluetoothComm.btComm.addSubscription(BluetoothComm.BT_SUBSCRIPTION_LEVELS);
        }
        update_levels();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener went to the window's observer when the view was attached; the view may be
        // detached by now, so it is taken off through the window.
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (BluetoothComm.btComm != null) {
            BluetoothComm.btComm.removeSubscription(BluetoothComm.BT_SUBSCRIPTION_LEVELS);
        }
    }

    public void update_levels() {
        if (AnnaLisa.annaLisa != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The meters are looked up through the activity on each call; with no device,
                // activity or view, nothing is drawn.
                Levels levels = activity.findViewById(R.id.levels);
                if (levels != null) {
                    levels.update(AnnaLisa.annaLisa.peak, AnnaLisa.annaLisa.rms);
                }
            }
        }
    }

    @Override
    public void deviceConnected(AnnaLisa aLisa) {

    }

    @Override
    public void deviceDisconnected() {

    }

    /**
     * Only levels data redraws the meters.
     */
    public void update(AnnaLisa aLisa, int type) {
        switch (type) {
            case BluetoothComm.BT_LEVELS_DATA:
                update_levels();
                break;
        }
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}
