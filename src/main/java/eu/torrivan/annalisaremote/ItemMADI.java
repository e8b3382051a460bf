/*
 * Shows and edits the device's MADI settings: BNC and SFP port modes, transmit level, channel
 * geometry, clock reference, sample rate and speed. onResume wires the controls to this fragment,
 * caches the shared AnnaLisa instance and calls update_config, which copies the current config
 * values into the radio buttons, spinner and text field. User input arrives through onClick,
 * onItemSelected and onEditorAction, which write into annaLisa.config and then call sendChanges.
 * Both a BT_CONFIG_DATA update and a change of expert mode redraw the controls through
 * update_config.
 */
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
 * A simple {@link Fragment} subclass.
 *
 */
public class ItemMADI extends Fragment implements DubEventListener, View.OnClickListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener, ExpertMode {
    /**
     * Device whose config is shown, taken from AnnaLisa.annaLisa in onResume or from the first
     * update call; while it is null update_config does nothing and every input handler returns
     * without sending.
     */
    private AnnaLisa annaLisa;

    public ItemMADI() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_item_madi, container, false);
    }

    /**
     * Reruns the whole refresh so the visibility of the 57 channel button follows the new mode.
     */
    @Override
    public void expertModeChanged(boolean expertMode) {
        update_config();
    }

    /**
     * Maps each config value to one radio button and checks it. A value with no matching case,
     * such as BNC mode 2, leaves ctrl null, so the group keeps whatever was checked before.
     */
    private void update_config() {
        FragmentActivity activity = getActivity();

        if (activity == null || annaLisa == null) {
            return;
        }
        // Read from the static instance, not from the cached field checked just above.
        boolean expert = AnnaLisa.annaLisa.getExpertMode();
        RadioButton ctrl = null;


        switch (annaLisa.config.getBNCMode()) {
            case 0:
                ctrl = activity.findViewById(R.id.madi_bnc_off);
                break;
            case 1:
                ctrl = activity.findViewById(R.id.madi_bnc_al);
                break;
            case 3:
                ctrl = activity.findViewById(R.id.madi_bnc_thru);
                break;
        }
        if (ctrl != null) {
            ctrl.setChecked(true);
        }

        Spinner spinner = activity.findViewById(R.id.madi_bnc_txlevel);
        // Spinner positions are zero based while transmit levels start at 1, so level 1 selects
        // position 0 and level 3 selects position 2.
        spinner.setSelection(annaLisa.config.getTxLevel() - 1, false);

        // Cleared so a mode without a case cannot check the BNC button found above a second time.
        ctrl = null;
        switch (annaLisa.config.getSFPMode()) {
            case 0:
                ctrl = activity.findViewById(R.id.madi_sfp_off);
                break;
            case 1:
                ctrl = activity.findViewById(R.id.madi_sfp_al);
                break;
            case 3:
                ctrl = activity.findViewById(R.id.madi_sfp_thru);
                break;
        }
        if (ctrl != null)
            ctrl.setChecked(true);

        int channel_count = annaLisa.config.getChannelCount();
        ctrl = activity.findViewById(R.id.madi_tx_57);
        // The 57 channel choice is shown only in expert mode and hidden with GONE otherwise.
        ctrl.setVisibility(expert ? View.VISIBLE: View.GONE);
        if (expert && channel_count == 57) {
            ctrl = activity.findViewById(R.id.madi_tx_57);
        } else {
            // Halved and quartered counts share a button with their full size: 28 or 14 channels
            // check the 56 button, and 32 or 16 check the 64 button.
            if (channel_count == 56 ||
                    channel_count == 28 ||
                    channel_count == 14) {
                ctrl = activity.findViewById(R.id.madi_tx_56);
            } else {
                if (channel_count == 64 ||
                        channel_count == 32 ||
                        channel_count == 16) {

                    ctrl = activity.findViewById(R.id.madi_tx_64);
                }
            }
        }
        if (ctrl != null)
            ctrl.setChecked(true);

        ctrl = null;
        // Clock reference 0 (BNC) and 1 (SFP) disable the sample rate field and its three preset
        // buttons; only 2 (internal) enables them, as a rate can be entered only for the internal
        // clock.
        switch (annaLisa.config.getClockReference()) {
            case 0:
                ctrl = activity.findViewById(R.id.madi_clock_bnc);
                activity.findViewById(R.id.madi_samplerate).setEnabled(false);
                activity.findViewById(R.id.madi_sr_32).setEnabled(false);
                activity.findViewById(R.id.madi_sr_441).setEnabled(false);
                activity.findViewById(R.id.madi_sr_48).setEnabled(false);
                break;
            case 1:
                ctrl = activity.findViewById(R.id.madi_clock_sfp);
                activity.findViewById(R.id.madi_samplerate).setEnabled(false);
                activity.findViewById(R.id.madi_sr_32).setEnabled(false);
                activity.findViewById(R.id.madi_sr_441).setEnabled(false);
                activity.findViewById(R.id.madi_sr_48).setEnabled(false);
                break;
            case 2:
                ctrl = activity.findViewById(R.id.madi_clock_intern);
                activity.findViewById(R.id.madi_samplerate).setEnabled(true);
                activity.findViewById(R.id.madi_sr_32).setEnabled(true);
                activity.findViewById(R.id.madi_sr_441).setEnabled(true);
                activity.findViewById(R.id.madi_sr_48).setEnabled(true);
                break;
        }
        if (ctrl != null) {
            ctrl.setChecked(true);
        }

        EditText edit = activity.findViewById(R.id.madi_samplerate);
        // Double.toString always prints a decimal part, so a DDS frequency of 48000 appears as
        // 48000.0.
        edit.setText(Double.toString(annaLisa.config.getDDSFreq()));

        ctrl = null;
        switch(annaLisa.config.getFS()) {
            case 0:
                ctrl = activity.findViewById(R.id.madi_speed_1);
                break;
            case 1:
                // FS 1 is shown as the SMUX choice when at least 56 channels are set, else as the
                // 96k choice; for example 28 channels check madi_speed_2_96k.
                if (annaLisa.config.getChannelCount() >= 56)
                    ctrl = activity.findViewById(R.id.madi_speed_2_smux);
                else
                    ctrl = activity.findViewById(R.id.madi_speed_2_96k);
                break;
            case 2:
                ctrl = activity.findViewById(R.id.madi_speed_4);
                break;
        }
        if (ctrl != null) {
            ctrl.setChecked(true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Undoes the zero based offset used in update_config: position 0 sends level 1. This also
        // fires when setSelection changes the position, and without a device it changes nothing.
        if (annaLisa == null) return;
        annaLisa.config.setTxLevel(position + 1);
        annaLisa.config.sendChanges();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Acts only on the IME done action. Text that does not parse, such as 48k, throws
     * NumberFormatException; the field is then reset to the current DDS frequency and nothing is
     * sent. Returns false in every case, so the action is never consumed and its default handling
     * still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (annaLisa == null) return false;
        switch(actionId) {
            case EditorInfo.IME_ACTION_DONE:
                try {
                    annaLisa.config.setDDSFreq(Double.parseDouble(v.getText().toString()));
                    annaLisa.config.sendChanges();
                } catch (NumberFormatException e) {
                    v.setText(Double.toString(annaLisa.config.getDDSFreq()));
                }
                return false;
            default:
                return false;
        }

    }

    /**
     * Each known button writes one config value, and all clicks end in the single sendChanges
     * below; an id with no case still reaches it and sends the unchanged config.
     */
    @Override
    public void onClick(View view) {
        if (annaLisa == null) return;
        switch (view.getId()) {
            case R.id.madi_bnc_off:
                annaLisa.config.setBNCMode(0);
                break;
            case R.id.madi_bnc_al:
                annaLisa.config.setBNCMode(1);
                break;
            case R.id.madi_bnc_thru:
                // Thru mode also sets the port output, to 0 for BNC here and to 1 for SFP below.
                annaLisa.config.setBNCMode(3);
                annaLisa.config.setBNCOutput(0);
                break;
            case R.id.madi_sfp_off:
                annaLisa.config.setSFPMode(0);
                break;
            case R.id.madi_sfp_al:
                annaLisa.config.setSFPMode(1);
                break;
            case R.id.madi_sfp_thru:
                annaLisa.config.setSFPMode(3);
                annaLisa.config.setSFPOutput(1);
                break;
            case R.id.madi_tx_56:
                // The 56 and 64 buttons keep the current FS and mux setting, while the 57 button
                // forces FS 0 with mux off.
                annaLisa.config.setGeometry(56, annaLisa.config.getFS(), annaLisa.config.isMux());
                break;
            case R.id.madi_tx_57:
                annaLisa.config.setGeometry(57, 0, false);
                break;
            case R.id.madi_tx_64:
                annaLisa.config.setGeometry(64, annaLisa.config.getFS(), annaLisa.config.isMux());
                break;
            case R.id.madi_clock_bnc:
                annaLisa.config.setClockReference(0);
                break;
            case R.id.madi_clock_sfp:
                annaLisa.config.setClockReference(1);
                break;
            case R.id.madi_clock_intern:
                annaLisa.config.setClockReference(2);
                break;
            case R.id.madi_sr_32:
                annaLisa.config.setDDSFreq(32000);
                break;
            case R.id.madi_sr_441:
                annaLisa.config.setDDSFreq(44100);
                break;
            case R.id.madi_sr_48:
                annaLisa.config.setDDSFreq(48000);
                break;
            case R.id.madi_speed_1:
                // Speed buttons keep the channel count and set FS 0, 1 or 2; only the 96k choice
                // passes mux as false.
                annaLisa.config.setGeometry(annaLisa.config.getChannelCount(), 0, true);
                break;
            case R.id.madi_speed_2_smux:
                annaLisa.config.setGeometry(annaLisa.config.getChannelCount(), 1, true);
                break;
            case R.id.madi_speed_2_96k:
                annaLisa.config.setGeometry(annaLisa.config.getChannelCount(), 1, false);
                break;
            case R.id.madi_speed_4:
                annaLisa.config.setGeometry(annaLisa.config.getChannelCount(), 2, true);
                break;
        }

        annaLisa.config.sendChanges();
    }

    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity activity = getActivity();

        // Marks this fragment as the current page before anything is loaded, and refreshes the
        // title when a device exists.
        AnnaLisa.currentFragment = this;
        if (AnnaLisa.annaLisa != null)
            AnnaLisa.annaLisa.setTitle();

        ArrayAdapter<CharSequence> adapter;
        // The adapter is rebuilt from the txlevels array on every resume, and the selection
        // listener is attached only after it is set.
        adapter = ArrayAdapter.createFromResource(activity,
                R.array.txlevels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spin = activity.findViewById(R.id.madi_bnc_txlevel);
        spin.setAdapter(adapter);

        activity.findViewById(R.id.madi_bnc_off).setOnClickListener(this);
        activity.findViewById(R.id.madi_bnc_al).setOnClickListener(this);
        activity.findViewById(R.id.madi_bnc_thru).setOnClickListener(this);
        ((Spinner)activity.findViewById(R.id.madi_bnc_txlevel)).setOnItemSelectedListener(this);

        activity.findViewById(R.id.madi_sfp_off).setOnClickListener(this);
        activity.findViewById(R.id.madi_sfp_al).setOnClickListener(this);
        activity.findViewById(R.id.madi_sfp_thru).setOnClickListener(this);

        activity.findViewById(R.id.madi_tx_56).setOnClickListener(this);
        activity.findViewById(R.id.madi_tx_57).setOnClickListener(this);
        activity.findViewById(R.id.madi_tx_64).setOnClickListener(this);

        activity.findViewById(R.id.madi_clock_bnc).setOnClickListener(this);
        activity.findViewById(R.id.madi_clock_sfp).setOnClickListener(this);
        activity.findViewById(R.id.madi_clock_intern).setOnClickListener(this);

        activity.findViewById(R.id.madi_sr_32).setOnClickListener(this);
        activity.findViewById(R.id.madi_sr_441).setOnClickListener(this);
        activity.findViewById(R.id.madi_sr_48).setOnClickListener(this);

        activity.findViewById(R.id.madi_speed_1).setOnClickListener(this);
        activity.findViewById(R.id.madi_speed_2_smux).setOnClickListener(this);
        activity.findViewById(R.id.madi_speed_2_96k).setOnClickListener(this);
        activity.findViewById(R.id.madi_speed_4).setOnClickListener(this);

        ((TextView) activity.findViewById(R.id.madi_samplerate)).setOnEditorActionListener(this);

        // Keeps the soft keyboard hidden when the page appears, even though it holds a text field.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Cached only after all listeners are attached, and before update_config, which returns
        // early while this field is null.
        annaLisa = AnnaLisa.annaLisa;

        update_config();
    }

    @Override
    public void deviceConnected(AnnaLisa annaLisa) {

    }

    @Override
    public void deviceDisconnected() {

    }

    @Override
    public void update(AnnaLisa annaLisa, int message) {
        // Takes the passed instance only when none is cached yet, so an existing one is never
        // replaced here.
        if (this.annaLisa == null) {
            this.annaLisa = annaLisa;
        }
        switch (message) {
            // Only configuration data triggers a refresh; other messages are ignored.
            case BluetoothComm.BT_CONFIG_DATA:
                update_config();
                break;
        }
    }

}
