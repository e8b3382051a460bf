/*
 * Shows the details of a plugged-in SFP transceiver module as a table, built from the data in
 * AnnaLisa.annaLisa.sfp, and keeps its live readings current. Bluetooth events reach update(),
 * which decides whether the table or a "no module" message is shown, and on SFP data calls
 * update_sfp and queues the next page-81 request. update_sfp compares a checksum of sfp_data_50
 * with last_crc8. On a change build_table rebuilds every row; otherwise only the value cells
 * tagged with the ID_ constants are rewritten through update_row. onResume clears initialized, so
 * the next update() re-reads module presence and requests page 80 again.
 */
package eu.torrivan.annalisaremote;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class ItemSFP extends Fragment implements DubEventListener, ExpertMode {
    private OnFragmentInteractionListener mListener;
    private View container;
    private ScaleGestureDetector mScaleDetector;
    private boolean lastExpertMode;
    /**
     * Module presence as last read in update()'s initialisation block; update_sfp and the page-81
     * request loop both do nothing while it is false.
     */
    private boolean sfp_present;
    /**
     * False after onResume or after a presence flip seen in status data; the next update() then
     * redoes the visibility switch and sets it back to true.
     */
    private boolean initialized;
    private final float mScale = 1.0f;
    /** The checksum of the module whose table is shown, 0-255; -1 while no table is shown. */
    private int last_crc8 = -1;


    /**
     * View IDs given to the value cells of the real-time rows so update_row can find them later.
     * The lookup searches the whole activity, so another view there with one of these IDs could be
     * found instead of the table cell.
     */
    static int
            ID_TEMP = 4711,
            ID_VOLTAGE = 4712,
            ID_BIAS = 4713,
            ID_TXPOWER = 4714,
            ID_RXPOWER = 4715,
            ID_LASERTEMP = 4716,
            ID_TECCURRENT = 4717,
            ID_TXDISABLESTATE = 4718,
            ID_SOFTTXDISABLE = 4719,
            ID_RS1STATE = 4720,
            ID_RATESELECTSTATE = 4721,
            ID_SOFTRATESELECTSTATE = 4722,
            ID_TXFAULTSTATE = 4723,
            ID_RXLOSSTATE = 4724,
            ID_DATAREADYBARSTATE = 4725;


    public ItemSFP() {
        // Required empty public constructor
    }


    /**
     * Refreshes through update_sfp before storing the new mode; update_sfp returns early unless a
     * module is present and the fragment is attached, so calls made before the first update()
     * change nothing on screen.
     */
    public void expertModeChanged(boolean expertMode){
        update_sfp();
        lastExpertMode = expertMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_item_sfp, container, false);
        // a new layout, say on coming back to this screen, has no table yet
        last_crc8 = -1;
        return view;
    }

    /**
     * Forwards the URI only while a listener is held; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Drops the listener reference so onButtonPressed stops forwarding once the fragment has left
     * its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Adds a grey header row whose single text spans both columns (span 2), so it sits across the
     * name and value columns of the rows below it.
     */
    public void add_title_row(TableLayout table, String title){
        TableRow tableRow = new TableRow(getActivity());
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        tableRow.setBackgroundColor(0xffaaaaaa);
        tableRow.setLayoutParams(lp);

        TextView textView = new TextView(getActivity());
        textView.setText(title);
        textView.setTextSize(20);
        lp.span = 2;
        textView.setPadding(10, 5, 10, 5);
        tableRow.addView(textView, lp);

        table.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a red message row spanning both columns; build_table uses it for missing modules and
     * failed check codes, usually just before it stops adding rows.
     */
    public void add_error_row(TableLayout table, String text){
        TableRow tableRow = new TableRow(getActivity());
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        tableRow.setLayoutParams(lp);

        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextColor(0xffff0000);
        lp.span = 2;
        tableRow.addView(textView, lp);

        table.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }


    /**
     * Adds a name/value row, appending ":" to the name. Odd indices get a light grey background,
     * so i=0 is plain, i=1 grey, i=2 plain, giving stripes; callers restart i at 0 after each
     * title row so every section starts with a plain row.
     */
    public void add_row(TableLayout table, String item_name, String text, int i){
        TableRow tableRow = new TableRow(getActivity());
        TableRow.LayoutParams lp = new TableRow.LayoutParams();

        if (i % 2 == 1)
            tableRow.setBackgroundColor(0xffdddddd);

        tableRow.setLayoutParams(lp);

        TextView tvName = new TextView(getActivity());
        tvName.setPadding(10, 5, 10, 5);
        tvName.setText(item_name + ":");
        tableRow.addView(tvName);

        TextView textView = new TextView(getActivity());
        textView.setPadding(10, 5, 10, 5);

        textView.setText(text);
        tableRow.addView(textView);

        table.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Formats the number with one decimal through String.format, which uses the default locale, so
     * 3.14159 becomes "3.1" or "3,1" depending on that locale.
     */
    public void add_row(TableLayout table, String item_name, double val, int i){
        add_row(table, item_name, String.format("%1.1f", val), i);
    }


    /**
     * Same row as the plain text overload, but the value cell gets the given view ID so update_row
     * can rewrite its text without rebuilding the table.
     */
    public void add_row(TableLayout table, String item_name, String text, int id, int i){
        TableRow tableRow = new TableRow(getActivity());
        TableRow.LayoutParams lp = new TableRow.LayoutParams();

        if (i % 2 == 1)
            tableRow.setBackgroundColor(0xffdddddd);

        tableRow.setLayoutParams(lp);

        TextView tvName = new TextView(getActivity());
        tvName.setPadding(10, 5, 10, 5);
        tvName.setText(item_name + ":");
        tableRow.addView(tvName);

        TextView textView = new TextView(getActivity());
        textView.setPadding(10, 5, 10, 5);
        textView.setText(text);
        textView.setId(id);

        tableRow.addView(textView);

        table.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows true as "X" and false as "-", the same mapping update_row uses for booleans; an id of
     * -1 or lower leaves the value cell without an ID.
     */
    public void add_row_check(TableLayout table, String item_name, boolean check, int id, int i){
        TableRow tableRow = new TableRow(getActivity());
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        if (i % 2 == 1)
            tableRow.setBackgroundColor(0xffdddddd);

        tableRow.setLayoutParams(lp);

        TextView tvName = new TextView(getActivity());
        tvName.setText(item_name + ":");
        tvName.setPadding(10, 5, 10, 5);
        tableRow.addView(tvName);

        TextView textView = new TextView(getActivity());
        textView.setPadding(10, 5, 10, 5);

        String text = check ? "X" : "-";
        textView.setText(text);
        if (id > -1) textView.setId(id);
        tableRow.addView(textView);

        table.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Boolean row whose value is never refreshed later, since it passes -1 and so gets no view ID.
     */
    public void add_row_check(TableLayout table, String item_name, boolean check, int i){
        add_row_check(table, item_name, check, -1, i);
    }


    /**
     * Rewrites the text of a value cell found by ID; if no such cell exists, for example a laser
     * temperature row that build_table did not create, nothing happens. It needs an attached
     * activity, which update_sfp checks before calling.
     */
    public void update_row(int id, String val){
        FragmentActivity activity = getActivity();
        TextView view = activity.findViewById(id);
        if (view != null) view.setText(val);
    }

    /**
     * Uses the same "X" and "-" mapping as add_row_check, so refreshed cells look like the ones
     * first built.
     */
    public void update_row(int id, boolean val){
        FragmentActivity activity = getActivity();
        TextView view = activity.findViewById(id);
        if (view != null) view.setText(val ? "X": "-");
    }

    /**
     * Clears the table and rebuilds it section by section: serial ID, extended fields, thresholds,
     * calibration constants and real-time registers. A failed check code adds an error row and
     * returns, so the table ends at that point and later sections are not shown.
     */
    public void build_table(){
        SFPData sfp = AnnaLisa.annaLisa.sfp;
        TableLayout table = getActivity().findViewById(R.id.sfp_tablelayout);
        table.removeAllViews();

        // Without decoded module data the table holds only this one error row.
        if (sfp == null) {
            add_error_row(table, "No SFP module found.");
            return;
        }

        try {
            if (!AnnaLisa.annaLisa.sfp.ccOK()) {
                add_error_row(table, "Check Code failed");
                return;
            }
        } catch (NullPointerException e) {
        }

        add_title_row(table, "SFP MSA Serial ID");

        add_row(table, "Vendor Name", "" + sfp.getVendorName() + " (OUI " + sfp.getVendorOUI() + ")", 0);
        add_row(table, "Part Number", "" + sfp.getVendorPartNumber() + ", rev. " + sfp.getVendorRevision(), 1);
        add_row(table, "Connector", sfp.getConnector(), 2);
        add_row(table, "Transceiver Type", sfp.getTransceiverType(), 3);
        add_row(table, "Transceiver Codes", sfp.getTransceiverCodes(), 4);
        add_row(table, "Encoding", sfp.getEncodings(), 5);
        add_row(table, "Signalling Rate", sfp.getSignallingRate(), 6);

        // Index 7 follows the seven fixed rows so the stripes carry on. Each length that returns
        // null is skipped without leaving a gap in the striping: with only SMF and OM3 lengths
        // present, SMF gets 7 (grey), OM3 gets 8 (plain), and the next row gets 9.
        int i = 7;
        String val;
        if ((val = sfp.getLengthSMF()) != null){
            add_row(table, "Link length simgle mode fiber", val, 7);
            i++;
        }
        if ((val = sfp.getLength50um()) != null){
            add_row(table, "Link length 50um OM2 fiber", val, i);
            i++;
        }
        if ((val = sfp.getLength625um()) != null){
            add_row(table, "Link length 62.5um OM1 fiber", val, i);
            i++;
        }
        if ((val = sfp.getLengthOM4()) != null){
            add_row(table, "Link length 50um OM4 fiber", val, i);
            i++;
        }
        if ((val = sfp.getLengthOM3()) != null){
            add_row(table, "Link length 50um OM3 fiber", val, i);
            i++;
        }

        // Exactly one of these three rows is shown; active cable compliance takes precedence over
        // passive, and wavelength is shown only when neither applies.
        if (sfp.isActiveCable())
            add_row(table, "Active Cable Compliance", sfp.getActiveCableCompliance(), i);
        else
            if (sfp.isPassiveCable())
                add_row(table, "Passive Cable Compliance", sfp.getPassiveCableCompliance(), i);
            else
                add_row(table, "Wavelength", sfp.getWavelength(), i);

        add_title_row(table, "Extended Fields");
        // The serial ID section stays visible when only the extended fields fail their check; the
        // table stops after this section's error row.
        if (!sfp.ccExtOK()){
            add_error_row(table, "Extended field check code failed");
            return;
        }
        i = 0;

        add_row_check(table, "Paging Implemented", sfp.getPagingImplemented(), i);
        i++;
        add_row_check(table, "Retimer Indicator", sfp.getRetimerIndicator(), i);
        i++;
        add_row_check(table, "Cooled Transceicver", sfp.getCooledTransceiver(), i);
        i++;
        add_row(table, "Power Level", sfp.getPowerLevel(), i);
        i++;
        add_row_check(table, "Linear RX Output", sfp.getLinearRXOutput(), i);
        i++;
        add_row_check(table, "RDT implemented", sfp.getRDTImplemented(), i);
        i++;
        add_row_check(table, "Tunable Transmitter", sfp.getTunableTransmitter(), i);
        i++;
        add_row_check(table, "Rate Select implemented", sfp.getRateSelectImplemented(), i);
        i++;
        add_row_check(table, "TX Disable implemented", sfp.getTXDisableImplemented(), i);
        i++;
        add_row_check(table, "TX Fault implemented", sfp.getTXFaultImplemented(), i);
        i++;
        add_row_check(table, "Signal Detect implemented", sfp.getSignalDetectImplemented(), i);
        i++;
        add_row_check(table, "Loss-of-Signal implemented", sfp.getLoSImplemented(), i);
        i++;

        add_row(table, "Extended Signalling Rate", sfp.getExtendedSignallingRate(), i);
        i++;
        add_row(table, "Rate Range", sfp.getRateRange(), i);
        i++;
        add_row(table, "Vendor SN", sfp.getVendorSN(), i);
        i++;
        add_row(table, "Date Code", sfp.getDateCode(), i);
        i++;

        // The DMM row is always added, while the rows describing diagnostic features follow only
        // when the module has it; the compliance row then takes whatever index i has reached.
        add_row_check(table, "DMM", sfp.hasDMM(), i);
        i++;

        if (sfp.hasDMM()) {
            add_row(table, "Calibration", sfp.getCalibration(), i);
            i++;
            add_row(table, "Measurement Type", sfp.getMeasurementType(), i);
            i++;

            add_row_check(table, "Alarms+Warnings", sfp.hasAlarmsWarnings(), i);
            i++;
            add_row_check(table, "Soft TX Disable", sfp.hasSoftTXDisable(), i);
            i++;
            add_row_check(table, "Soft TX Fault", sfp.hasSoftTXFault(), i);
            i++;
            add_row_check(table, "Soft RX Lost of Signal", sfp.hasSoftRXLoS(), i);
            i++;
            add_row_check(table, "Soft Rate Select", sfp.hasSoftRateSelect(), i);
            i++;
            add_row_check(table, "Application Select Control", sfp.hasApplicationSelectControl(), i);
            i++;
            add_row_check(table, "Rate Select Control", sfp.hasRateSelectControl(), i);
            i++;
        }
        add_row(table, "SFF8472 Compliance", sfp.getSFF8472Compliance(), i);

        // Everything after this point needs diagnostic monitoring, so modules without it end with
        // the compliance row.
        if (!sfp.hasDMM())
            return;

        if (!sfp.ccDMIOk()){
            add_error_row(table, "DMI Check Code invalid");
            return;
        }

        // Threshold rows are shown only for modules that report alarms and warnings. The RX power
        // thresholds pass through SFPData.mW2dB and are printed in dB with one decimal, matching
        // the live RX power row further down.
        if (sfp.hasAlarmsWarnings()){
            add_title_row(table, "Alarm and Warning Thresholds");
            i = 0;

            add_row(table, "Temp High Alarm", sfp.getTempHighAlarm() + " C", i);
            i++;
            add_row(table, "Temp Low Alarm", sfp.getTempLowAlarm() + " C", i);
            i++;
            add_row(table, "Temp High Warning", sfp.getTempHighWarning() + " C", i);
            i++;
            add_row(table, "Temp Low Warning", sfp.getTempLowWarning() + " C", i);
            i++;

            add_row(table, "Voltage High Alarm", sfp.getVoltageHighAlarm() + " mV", i);
            i++;
            add_row(table, "Voltage Low Alarm", sfp.getVoltageLowAlarm() + " mV", i);
            i++;
            add_row(table, "Voltage High Warning", sfp.getVoltageHighWarning() + " mV", i);
            i++;
            add_row(table, "Voltage Low Warning", sfp.getVoltageLowWarning() + " mV", i);
            i++;

            add_row(table, "Bias High Alarm", sfp.getBiasHighAlarm() + " uA", i);
            i++;
            add_row(table, "Bias Low Alarm", sfp.getBiasLowAlarm() + " uA", i);
            i++;
            add_row(table, "Bias High Warning", sfp.getBiasHighWarning() + " uA", i);
            i++;
            add_row(table, "Bias Low Warning", sfp.getBiasLowWarning() + " uA", i);
            i++;

            add_row(table, "TX Power High Alarm", sfp.getTXPowerHighAlarm() + " uW", i);
            i++;
            add_row(table, "TX Power Low Alarm", sfp.getTXPowerLowAlarm() + " uW", i);
            i++;
            add_row(table, "TX Power High Warning", sfp.getTXPowerHighWarning() + " uW", i);
            i++;
            add_row(table, "TX Power Low Warning", sfp.getTXPowerLowWarning() + " uW", i);
            i++;

            add_row(table, "RX Power High Alarm", String.format("%.1f dB", SFPData.mW2dB(sfp.getRXPowerHighAlarm())), i);
            i++;
            add_row(table, "RX Power Low Alarm", String.format("%.1f dB", SFPData.mW2dB(sfp.getRXPowerLowAlarm())), i);
            i++;
            add_row(table, "RX Power High Warning", String.format("%.1f dB", SFPData.mW2dB(sfp.getRXPowerHighWarning())), i);
            i++;
            add_row(table, "RX Power Low Warning", String.format("%.1f dB", SFPData.mW2dB(sfp.getRXPowerLowWarning())), i);
            i++;

            // Laser temperature thresholds are shown only when the high alarm is above zero; the
            // same test decides whether the live laser temperature row is built below and
            // refreshed in update_sfp.
            if (sfp.getLaserTempHighAlarm() > 0.0f){
                add_row(table, "Laser Temp High Alarm", sfp.getLaserTempHighAlarm() + " C", i);
                i++;
                add_row(table, "Laser Temp Low Alarm", sfp.getLaserTempLowAlarm() + " C", i);
                i++;
                add_row(table, "Laser Temp High Warning", sfp.getLaserTempHighWarning() + " C", i);
                i++;
                add_row(table, "Laser Temp Low Warning", sfp.getLaserTempLowWarning() + " C", i);
                i++;
            }

            // TEC current thresholds follow the same rule: a high alarm of zero or less hides
            // them, and also the live TEC current row.
            if (sfp.getTECCurrentHighAlarm() > 0.0f){
                add_row(table, "TEC Current High Alarm", sfp.getTECCurrentHighAlarm() + " uA", i);
                i++;
                add_row(table, "TEC Current Low Alarm", sfp.getTECCurrentLowAlarm() + " uA", i);
                i++;
                add_row(table, "TEC Current High Warning", sfp.getTECCurrentHighWarning() + " uA", i);
                i++;
                add_row(table, "TEC Current Low Warning", sfp.getTECCurrentLowWarning() + " uA", i);
            }
        }

        // Calibration constants get their own striped section, reached only when the module has
        // diagnostic monitoring and its DMI check code passed.
        if (sfp.hasExternalCalibration()){
            i = 0;
            add_title_row(table, "Calibration Constants");
            add_row(table, "Rx_PWR(4)", sfp.getCalPWR4(), i);
            i++;
            add_row(table, "Rx_PWR(3)", sfp.getCalPWR3(), i);
            i++;
            add_row(table, "Rx_PWR(2)", sfp.getCalPWR2(), i);
            i++;
            add_row(table, "Rx_PWR(1)", sfp.getCalPWR1(), i);
            i++;
            add_row(table, "Rx_PWR(0)", sfp.getCalPWR0(), i);
            i++;

            add_row(table, "Tx_I(Slope)", sfp.getISlope(), i);
            i++;
            add_row(table, "Tx_I(Offset)", sfp.getIOffset(), i);
            i++;

            add_row(table, "Tx_PWR(Slope)", sfp.getPWRSlope(), i);
            i++;
            add_row(table, "Tx_PWR(Offset)", sfp.getPWROffset(), i);
            i++;

            add_row(table, "T(Slope)", sfp.getTSlope(), i);
            i++;
            add_row(table, "T(Offset)", sfp.getTOffset(), i);
            i++;

            add_row(table, "V(Slope)", sfp.getVSlope(), i);
            i++;
            add_row(table, "V(Offset)", sfp.getVOffset(), i);
        }

        // The live rows carry the ID_ constants so update_sfp can refresh them in place. Their
        // formats match the ones update_sfp writes, so a refresh changes only the numbers. Five
        // readings always appear, then the optional laser and TEC rows, then eight state flags.
        add_title_row(table, "Real-Time Diagnostic and Control Registers");
        i = 0;

        add_row(table, "Module Temperature", String.format("%.1f C", sfp.getTemperature()), ID_TEMP, i);
        i++;
        add_row(table, "Supply Voltage", String.format("%.1f mV", sfp.getVoltage()), ID_VOLTAGE, i);
        i++;
        add_row(table, "Bias Current", String.format("%.1f uA", sfp.getCurrent()), ID_BIAS, i);
        i++;
        add_row(table, "TX Power", String.format("%.1f uW", sfp.getTXPower()), ID_TXPOWER, i);
        i++;
        add_row(table, "RX Power", String.format("%.1f dB", SFPData.mW2dB(sfp.getRXPower())), ID_RXPOWER, i);
        i++;

        if (sfp.getLaserTempHighAlarm() > 0.0f) {
            add_row(table, "Laser Temperature", String.format("%.1f C", sfp.getLaserTemp()), ID_LASERTEMP, i);
            i++;
        }

        if (sfp.getTECCurrentHighAlarm() > 0.0f) {
            add_row(table, "TEC Current", String.format("%.1f uA", sfp.getTECCurrent()), ID_TECCURRENT, i);
            i++;
        }

        add_row_check(table, "TX Disable State", sfp.getTXDisableState(), ID_TXDISABLESTATE, i);
        i++;
        add_row_check(table, "Soft TX Disable", sfp.getSoftTXDisable(), ID_SOFTTXDISABLE, i);
        i++;
        add_row_check(table, "RS 1 State", sfp.getRS1State(), ID_RS1STATE, i);
        i++;
        add_row_check(table, "Rate Select State", sfp.getRateSelectState(), ID_RATESELECTSTATE, i);
        i++;
        add_row_check(table, "Soft Rate Select State", sfp.getSoftRateSelectState(), ID_SOFTRATESELECTSTATE, i);
        i++;

        add_row_check(table, "TX Fault State", sfp.getTXFaultState(), ID_TXFAULTSTATE, i);
        i++;
        add_row_check(table, "RX LoS State", sfp.getRXLoSState(), ID_RXLOSSTATE, i);
        i++;
        add_row_check(table, "Data Ready Bar State", sfp.getDataReadyBarState(), ID_DATAREADYBARSTATE, i);
    }

    /**
     * Returns silently when no module is present, no AnnaLisa instance or decoded module data
     * exists, or the fragment has no activity.
     */
    public void update_sfp(){
        if (!sfp_present)
            return;

        if (AnnaLisa.annaLisa == null)
            return;

        if (AnnaLisa.annaLisa.sfp == null)
            return;

        if (getActivity() == null)
            return;

        // The checksum is masked to 0 to 255, so it can never equal the -1 that onCreateView
        // stores; the first call after a new layout therefore always builds the table.
        int crc8 = Util.crc8(AnnaLisa.annaLisa.sfp_data_50, 0, 128) & 0xff;

        // rebuild the whole table when the module's ID data changed, otherwise only refresh live values
        if (crc8 != last_crc8){
            build_table();
            last_crc8 = crc8;
            return;
        }

        // Only modules with diagnostic monitoring get live refreshes; for the others the table
        // stays as first built. Cells missing because build_table stopped early are passed over by
        // update_row.
        try {
            if (AnnaLisa.annaLisa.sfp.hasDMM()) {
                SFPData sfp = AnnaLisa.annaLisa.sfp;
                update_row(ID_TEMP, String.format("%.1f C", sfp.getTemperature()));
                update_row(ID_VOLTAGE, String.format("%.1f mV", sfp.getVoltage()));
                update_row(ID_BIAS, String.format("%.1f uA", sfp.getCurrent()));
                update_row(ID_TXPOWER, String.format("%.1f uW", sfp.getTXPower()));
                update_row(ID_RXPOWER, String.format("%.1f dB", SFPData.mW2dB(sfp.getRXPower())));

                // The live laser-temperature and TEC rows are refreshed under the same test that
                // made build_table create them.
                if (sfp.getLaserTempHighAlarm() > 0.0f)
                    update_row(ID_LASERTEMP, String.format("%.1f C", sfp.getLaserTemp()));


                if (sfp.getTECCurrentHighAlarm() > 0.0f)
                    update_row(ID_TECCURRENT, String.format("%.1f uA", sfp.getTECCurrent()));


                update_row(ID_TXDISABLESTATE, sfp.getTXDisableState());
                update_row(ID_SOFTTXDISABLE, sfp.getSoftTXDisable());
                update_row(ID_RS1STATE, sfp.getRS1State());
                update_row(ID_RATESELECTSTATE, sfp.getRateSelectState());
                update_row(ID_SOFTRATESELECTSTATE, sfp.getSoftRateSelectState());

                update_row(ID_TXFAULTSTATE, sfp.getTXFaultState());
                update_row(ID_RXLOSSTATE, sfp.getRXLoSState());
                update_row(ID_DATAREADYBARSTATE, sfp.getDataReadyBarState());
            }
        } catch (NullPointerException e){

        }
    }

    /**
     * Records this fragment in AnnaLisa.currentFragment and clears initialized, so the next
     * update() re-reads presence and requests page 80 again. update_sfp runs with the sfp_present
     * value left by the last update().
     */
    @Override
    public void onResume(){
        super.onResume();
        initialized = false;

        AnnaLisa.currentFragment = this;

        if (AnnaLisa.annaLisa != null)
            AnnaLisa.annaLisa.setTitle();

        update_sfp();
    }

    /**
     * Connection changes need no handling here; presence is re-read from status data in update().
     */
    @Override
    public void deviceConnected(AnnaLisa annaLisa) {

    }

    @Override
    public void deviceDisconnected() {

    }

    /**
     * The order of the three blocks matters: a presence flip found in status data clears
     * initialized, so the block below handles it in the same call, and that block sets sfp_present
     * before the SFP-data branch tests it.
     */
    @Override
    public void update(AnnaLisa annaLisa, int event) {
        // Status data only marks the view for re-initialisation when the module's presence has
        // flipped since the last check; the visibility switch itself happens in the block below.
        if (event == BluetoothComm.BT_STATUS_DATA) {
            if (AnnaLisa.annaLisa.sfpPresent() != sfp_present)
                initialized = false;
        }

        // Runs once after onResume or after a presence change: it shows either the table or the
        // "no module" message and, when a module is present, queues an SFP request for page 80.
        // While initialized stays true this block is skipped, so presence is not re-read on other
        // events.
        if (!initialized) {
            sfp_present = AnnaLisa.annaLisa.sfpPresent();
            FragmentActivity activity = getActivity();
            View scrollview = activity.findViewById(R.id.sfp_scrollview);
            View null_msg = activity.findViewById(R.id.sfp_null);

            if (sfp_present) {
                scrollview.setVisibility(View.VISIBLE);
                null_msg.setVisibility(View.GONE);

                // The request for page 80 is queued once when the module is first seen. Unlike the
                // page-81 request below, this call does not check whether btComm is null.
                BluetoothComm.btComm.btCommHandler.sendMessage(BluetoothComm.btComm.btCommHandler.obtainMessage(BluetoothComm.BT_REQUEST_SFP, 80, 0));
            } else {
                scrollview.setVisibility(View.GONE);
                null_msg.setVisibility(View.VISIBLE);
            }
            initialized = true;
        }

        // SFP data refreshes the table and then queues an SFP request for page 81 one second
        // later. Nothing else in this class issues that request, so each refresh only continues
        // while SFP data keeps arriving and the module stays present.
        if (event == BluetoothComm.BT_SFP_DATA && sfp_present){
            update_sfp();
            if (BluetoothComm.btComm != null) {
                BluetoothComm.btComm.btCommHandler.sendMessageDelayed(BluetoothComm.btComm.btCommHandler.obtainMessage(BluetoothComm.BT_REQUEST_SFP, 81, 0), 1000);
            }
        }
    }
}
