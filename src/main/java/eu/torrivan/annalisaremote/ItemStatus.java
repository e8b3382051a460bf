/*
 * Shows the live state of two signal inputs, BNC and SFP, of the device object held in the static
 * AnnaLisa.annaLisa. The display uses text rows, LED icons, range meters and optional HTML logs.
 * Status events, a change of expert mode and onResume lead into update_status, which draws the
 * sync, sample rate, channel format, level and jitter rows. Protocol events, expert mode changes
 * and onResume lead into update_protocol, which rebuilds the parity and framing report of each
 * input. update_status keeps what it last drew in fields and touches a row only when the device
 * value differs; a cached -1 forces a redraw. Both methods draw nothing while no device object or
 * activity exists.
 */
package eu.torrivan.annalisaremote;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Each last_* field holds what the screen currently shows, not what the device reports. Setting
 * one to -1 makes the next update_status pass draw that row again.
 */
public class ItemStatus extends Fragment implements DubEventListener, ExpertMode {
    /**
     * Expert mode as stored by expertModeChanged and onCreateView. update_status compares it with
     * the device's current mode to decide whether to toggle the BNC histogram row.
     */
    private boolean lastExpertMode;
    private int last_bnc_sync;
    private double last_bnc_freq;
    private int bnc_freq_idx;
    /**
     * Ring of the 20 most recent BNC sample-rate values in Hz. bnc_freq_idx counts writes, and the
     * slot written is that count modulo 20. A non-positive entry ends the run that update_status
     * averages.
     */
    final private double bnc_freqs[] = new double[20];
    private int last_bnc_level;
    private int last_bnc_jitter;
    private int last_bnc_ch_min;
    private int last_bnc_ch_max;
    private int last_sfp_sync;
    private double last_sfp_freq;
    private int sfp_freq_idx;
    /**
     * Same ring as bnc_freqs, kept separately for the SFP input and indexed by sfp_freq_idx.
     */
    final private double sfp_freqs[] = new double[20];
    private int last_sfp_level;
    private int last_sfp_jitter;
    private int last_sfp_ch_min;
    private int last_sfp_ch_max;
    /**
     * Whether the previous update_status pass found an SFP module. The no-module branch greys the
     * SFP rows only on the change from true to false.
     */
    private boolean last_sfp_present;


    /**
     * Starts the cached values at -1, outside the sync states 0 to 3 and the values the rows draw,
     * so the first update_status pass draws each row. last_sfp_present starts true so that a first
     * pass without a module still greys the SFP rows.
     */
    public ItemStatus() {
        last_bnc_sync = -1;
        last_bnc_ch_max = -1;
        last_bnc_ch_min = -1;
        last_bnc_freq = -1.0;
        last_bnc_jitter = -1;
        last_bnc_level = -1;
        last_bnc_sync = -1;
        last_sfp_ch_min = -1;
        last_sfp_freq = -1.0;
        last_sfp_jitter = -1;
        last_sfp_level = -1;
        last_sfp_present = true;
        last_sfp_sync = -1;
    }

    /**
     * Connection changes need no action here; rows are redrawn from update events and from
     * onResume.
     */
    @Override
    public void deviceConnected(AnnaLisa annaLisa) {

    }

    @Override
    public void deviceDisconnected() {

    }

    @Override
    public void update(AnnaLisa annaLisa, int event) {
        // Status data redraws the status rows and protocol data the protocol rows. Other events
        // are ignored.
        if (event == BluetoothComm.BT_STATUS_DATA) {
            update_status();
        } else if (event == BluetoothComm.BT_PROTOCOL_DATA) {
            update_protocol();
        }
    }

    @Override
    public void expertModeChanged(boolean expert) {
        // Both redraws run before lastExpertMode takes the new value, because update_status
        // compares the stored old mode with the device's current mode to show or hide the BNC
        // histogram row.
        update_status();
        update_protocol();
        lastExpertMode = expert;
    }

    /**
     * Redraws the status rows of both inputs from the fields of AnnaLisa.annaLisa. Each row block
     * first compares its cached value. A change of sync state clears the level, jitter, frequency
     * and channel caches, so every dependent row redraws in the same pass. last_bnc_sync is
     * assigned only after all BNC rows, because those rows test the previous sync state to enable
     * or disable themselves on a transition.
     */
    private void update_status() {
        boolean legend;
        double average;

        // Without a device object nothing is drawn and the caches keep their values.
        if (AnnaLisa.annaLisa == null) {
            return;
        }

        // In expert mode (legend), the format rows redraw on every pass and show raw channel and
        // frame bounds instead of a verdict.
        legend = AnnaLisa.annaLisa.getExpertMode();

        // getActivity returns null while the fragment is not attached, and every view lookup below
        // needs the activity.
        final FragmentActivity a = getActivity();
        if (a == null) return;

        // The sync caches can be -1, a state the switch does not handle, so the first pass after
        // construction, onCreateView or module reinsertion always enters here.
        if (AnnaLisa.annaLisa.bnc_sync != last_bnc_sync) {
            TextView tv_bnc_sync = a.findViewById(R.id.status_bnc_sync);
            ImageView img_bnc_sync = a.findViewById(R.id.status_bnc_icon_sync);

            // Clearing these caches makes the level, jitter, sample rate and format comparisons
            // below fail, so those rows redraw in this same pass.
            last_bnc_level = -1;
            last_bnc_jitter = -1;
            last_bnc_freq = -1;
            last_bnc_ch_min = -1;

            switch (AnnaLisa.annaLisa.bnc_sync) {
                case 0:
                    tv_bnc_sync.setText("No lock");
                    img_bnc_sync.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                    break;
                case 1:// lock
                    // A channel minimum of 127 with a maximum of 1 is handled here, in the format
                    // rows and in the protocol rows as not yet measured, so a lock reported with
                    // that pair still shows red.
                    if (AnnaLisa.annaLisa.bnc_ch_min == 127 && AnnaLisa.annaLisa.bnc_ch_max == 1) {
                        // channel status not yet determined
                        tv_bnc_sync.setText("No lock");
                        img_bnc_sync.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                    } else {
                        tv_bnc_sync.setText("Lock");
                        img_bnc_sync.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                    }
                    break;
                // State 2 leaves the sync text and icon as they were last drawn.
                case 2:
                    break;
                case 3: // sync
                    tv_bnc_sync.setText("Sync");
                    img_bnc_sync.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
            }
        }

        // The sync log is refreshed on every pass, not only on change. An empty log is set to GONE
        // so its row takes no space.
        TextView log = a.findViewById(R.id.status_bnc_sync_log);
        if (AnnaLisa.annaLisa.bncSyncLog.size() > 0) {
            log.setVisibility(View.VISIBLE);
            log.setText(Html.fromHtml(AnnaLisa.annaLisa.bncSyncLog.toString()));
        } else {
            log.setVisibility(View.GONE);
        }

        // convert measured period to sample rate
        double freq = 0.0;
        if (AnnaLisa.annaLisa.bnc_freq_avg > 0) {
            // Example: a bnc_freq_avg of 533333 gives 1.25E07 * 2048 / 533333, about 48000.03 Hz.
            // A value of zero or less leaves freq at 0.
            freq = 1.25E07 / AnnaLisa.annaLisa.bnc_freq_avg * 2048.0;
        }

        // add to moving average
        bnc_freqs[bnc_freq_idx++ % bnc_freqs.length] = freq;
        // calculate average
        average = 0.0;
        int i;
        // Sums only the leading run of positive entries and stops at the first entry that is not
        // positive. i ends as the number of entries used. Example: 19 slots of 48000 and one of
        // 48010 sum to 960010, and i = 20 gives an average of 48000.5.
        for (i = 0; i < bnc_freqs.length; i++) {
            if (bnc_freqs[i] > 0.0) {
                average += bnc_freqs[i];
            } else {
                break;
            }
        }
        if (i > 0) average = average / i;
        // An average more than 10 Hz from the rate last drawn refills the whole ring with the new
        // reading and shows that reading. A real rate change therefore appears at once instead of
        // creeping in over 20 passes. Example: 19 slots of 48000 plus a reading of 44100 average
        // 47805, which is 195 Hz off, so all slots become 44100. Within 10 Hz the average is
        // shown, damping noise. With last_bnc_freq at -1 and an average of 0 neither bound is
        // crossed, so 0 is shown.
        if ((average > last_bnc_freq + 10.0) || (average < last_bnc_freq - 10.0)) {
            // jump in frequency, reset and use measured value
            for (i = 0; i < bnc_freqs.length; i++) {
                bnc_freqs[i] = freq;
            }
        } else {
            freq = average;
        }

        // Redraws only when the rate to show changed. The sample-rate log is refreshed only here,
        // unlike the sync log above.
        if (freq != last_bnc_freq) {
            TextView tv_bnc_samplerate = a.findViewById(R.id.status_bnc_samplerate);
            TextView tv_bnc_label_samplerate = a.findViewById(R.id.status_bnc_label_samplerate);
            ImageView img_bnc_samplerate = a.findViewById(R.id.status_bnc_icon_samplerate);
            TextView l = a.findViewById(R.id.status_bnc_samplerate_log);

            if (AnnaLisa.annaLisa.bncFreqLog.size() > 0) {
                l.setVisibility(View.VISIBLE);
                l.setText(Html.fromHtml(AnnaLisa.annaLisa.bncFreqLog.toString()));
            } else {
                l.setVisibility(View.GONE);
            }


            // last_bnc_sync still holds the previous state here. Only a previous state of exactly
            // 0 re-enables the label and value.
            if (AnnaLisa.annaLisa.bnc_sync != 0) {
                if (last_bnc_sync == 0) {
                    tv_bnc_label_samplerate.setEnabled(true);
                    tv_bnc_samplerate.setEnabled(true);
                }
                if (freq == 0.0) {
                    tv_bnc_samplerate.setText("-");
                } else {
                    tv_bnc_samplerate.setText(String.format("%1.1f Hz", freq));
                }
                // everything around round 32k, 44.1k, 48k, 64k, 88.2k, 96k is fine
                if (((freq >= 32005) || (freq <= 31995))
                        && ((freq >= 44105) || (freq <= 44095))
                        && ((freq >= 48005) || (freq <= 47995))
                        && ((freq >= 64005) || (freq <= 63995))
                        && ((freq >= 88205) || (freq <= 88195))
                        && ((freq >= 96005) || (freq <= 95995))) {
                    // Yellow when the rate lies outside every open ±5 Hz window around the six
                    // listed rates. Example: 48003 Hz falls inside 47995..48005 and turns green,
                    // while 47990 Hz turns yellow, and so does 0, which is shown as '-'.
                    img_bnc_samplerate.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                } else {
                    img_bnc_samplerate.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                }
            } else {
                // A drop to state 0 from a state above 0 disables and greys the row once. Later
                // passes in state 0, or a previous state of -1, leave it unchanged.
                if (last_bnc_sync > 0) {
                    tv_bnc_label_samplerate.setEnabled(false);
                    tv_bnc_samplerate.setEnabled(false);
                    img_bnc_samplerate.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_grey));
                }
            }
            // Stored after drawing, so the next pass's jump test and change test both measure
            // against the rate actually shown.
            last_bnc_freq = freq;
        }


        // In expert mode this block runs every pass, because the frame byte counts it shows are
        // not part of the change test.
        if (legend || ((AnnaLisa.annaLisa.bnc_ch_min != last_bnc_ch_min) ||
                (AnnaLisa.annaLisa.bnc_ch_max != last_bnc_ch_max))) {
            TextView tv_bnc_format = a.findViewById(R.id.status_bnc_format);
            TextView tv_bnc_label_format = a.findViewById(R.id.status_bnc_label_format);
            ImageView img_bnc_format = a.findViewById(R.id.status_bnc_icon_format);

            if (AnnaLisa.annaLisa.bnc_sync != 0) {
                if (last_bnc_sync == 0) {
                    tv_bnc_label_format.setEnabled(true);
                    tv_bnc_format.setEnabled(true);
                }
                // Grey is only a placeholder: each branch below replaces it with red, green or
                // yellow.
                img_bnc_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_grey));
                // Unequal bounds show red with the range as text, for example '56..64ch
                // encountered'. The 127/1 pair shows '-' instead.
                if (AnnaLisa.annaLisa.bnc_ch_min != AnnaLisa.annaLisa.bnc_ch_max) {
                    img_bnc_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                    if ((AnnaLisa.annaLisa.bnc_ch_min == 127) && (AnnaLisa.annaLisa.bnc_ch_max == 1)) {
                        tv_bnc_format.setText("-");
                    } else {
                        tv_bnc_format.setText(AnnaLisa.annaLisa.bnc_ch_min + ".." + AnnaLisa.annaLisa.bnc_ch_max + "ch encountered");
                    }
                } else {
                    /************************************************
                     * Attention, magic numbers ahead
                     */
                    switch (AnnaLisa.annaLisa.bnc_ch_min) {
                        // Equal bounds are matched against four counts. 56 or 64 channels are
                        // labelled as a 48k frame and 28 or 32 as a 96k frame, both green. Any
                        // other count is yellow.
                        case 56:
                        case 64:
                            tv_bnc_format.setText(AnnaLisa.annaLisa.bnc_ch_min + "ch, 48k Frame");
                            img_bnc_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                            break;
                        case 28:
                        case 32:
                            tv_bnc_format.setText(AnnaLisa.annaLisa.bnc_ch_min + "ch, 96k Frame");
                            img_bnc_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                            break;
                        default:
                            tv_bnc_format.setText(AnnaLisa.annaLisa.bnc_ch_min + "ch");
                            img_bnc_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                    }
                }
                // Expert mode replaces the text set above but keeps its icon. The third pair
                // subtracts four bytes per channel from the frame size; for example, 64 channels
                // in a 260-byte frame leave 4.
                if (legend) {
                    tv_bnc_format.setText("[" + AnnaLisa.annaLisa.bnc_ch_min + "/" + AnnaLisa.annaLisa.bnc_ch_max
                            + "] ch, [" + AnnaLisa.annaLisa.bnc_frame_min + "/" + AnnaLisa.annaLisa.bnc_frame_max
                            + "] bytes, [" + (AnnaLisa.annaLisa.bnc_frame_min - (AnnaLisa.annaLisa.bnc_ch_min * 4)) + "/"
                            + (AnnaLisa.annaLisa.bnc_frame_max - (AnnaLisa.annaLisa.bnc_ch_max * 4))
                            + "] sync patterns");
                }
            } else {
                // Same once-only disable on a drop to state 0 as in the sample-rate row.
                if (last_bnc_sync > 0) {
                    tv_bnc_label_format.setEnabled(false);
                    tv_bnc_format.setEnabled(false);
                    img_bnc_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_grey));
                }
            }
            // Both bounds are cached. The sync-change reset clears only the minimum, which is
            // enough to fail the test above.
            last_bnc_ch_min = AnnaLisa.annaLisa.bnc_ch_min;
            last_bnc_ch_max = AnnaLisa.annaLisa.bnc_ch_max;
        }

        // level
        if (AnnaLisa.annaLisa.bnc_level != last_bnc_level) {
            TextView tv_bnc_level = a.findViewById(R.id.status_bnc_level);
            ImageView img_bnc_level = a.findViewById(R.id.status_bnc_icon_level);
            RangeMeter rangemeter = a.findViewById(R.id.status_bnc_level_rangemeter);

            rangemeter.setValue(AnnaLisa.annaLisa.bnc_level);
            // Thresholds in mV. Below 250 or above 650 is red, 250..299 or 601..650 is yellow, and
            // 300..600 is green. The low checks run first, so 280 and 620 both end yellow.
            if (AnnaLisa.annaLisa.bnc_level < 250) {
                img_bnc_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
            } else if (AnnaLisa.annaLisa.bnc_level < 300) {
                img_bnc_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
            } else if (AnnaLisa.annaLisa.bnc_level > 650) {
                img_bnc_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
            } else if (AnnaLisa.annaLisa.bnc_level > 600) {
                img_bnc_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
            } else {
                img_bnc_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
            }
            tv_bnc_level.setText(AnnaLisa.annaLisa.bnc_level + "mV p-p");
            last_bnc_level = AnnaLisa.annaLisa.bnc_level;
        }

        log = a.findViewById(R.id.status_bnc_level_log);
        if (AnnaLisa.annaLisa.bncLevelLog.size() > 0) {
            log.setVisibility(View.VISIBLE);
            log.setText(Html.fromHtml(AnnaLisa.annaLisa.bncLevelLog.toString()));
        } else {
            log.setVisibility(View.GONE);
        }

        // jitter
        if (AnnaLisa.annaLisa.bnc_jitter != last_bnc_jitter) {
            TextView tv_bnc_jitter = a.findViewById(R.id.status_bnc_jitter);
            ImageView img_bnc_jitter = a.findViewById(R.id.status_bnc_icon_jitter);
            RangeMeter bnc_jitter_meter = a.findViewById(R.id.status_bnc_jitter_rangemeter);

            // The meter gets the jitter value minus a half, for example 3 is plotted at 2.5. The
            // label and value are enabled on every jitter change, whatever the sync state.
            bnc_jitter_meter.setValue(AnnaLisa.annaLisa.bnc_jitter-0.5f);
            TextView tv_bnc_label_jitter = a.findViewById(R.id.status_bnc_label_jitter);
            tv_bnc_label_jitter.setEnabled(true);
            tv_bnc_jitter.setEnabled(true);
            // Thresholds on the raw jitter value: above 16 is red '>5ns', 9..16 red '<5ns', 5..8
            // yellow '<4ns', 3..4 yellow '<3ns', 2 green '<2ns', and 1 or less green '<1ns'.
            if (AnnaLisa.annaLisa.bnc_jitter > 16) {
                img_bnc_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                tv_bnc_jitter.setText(">5ns");
            } else if (AnnaLisa.annaLisa.bnc_jitter > 8) {
                img_bnc_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                tv_bnc_jitter.setText("<5ns");
            } else if (AnnaLisa.annaLisa.bnc_jitter > 4) {
                img_bnc_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                tv_bnc_jitter.setText("<4ns");
            } else if (AnnaLisa.annaLisa.bnc_jitter > 2) {
                img_bnc_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                tv_bnc_jitter.setText("<3ns");
            } else if (AnnaLisa.annaLisa.bnc_jitter > 1) {
                img_bnc_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                tv_bnc_jitter.setText("<2ns");
            } else {
                img_bnc_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                tv_bnc_jitter.setText("<1ns");
            }
            last_bnc_jitter = AnnaLisa.annaLisa.bnc_jitter;
        }

        log = a.findViewById(R.id.status_bnc_jitter_log);
        if (AnnaLisa.annaLisa.bncJitterLog.size() > 0) {
            log.setVisibility(View.VISIBLE);
            log.setText(Html.fromHtml(AnnaLisa.annaLisa.bncJitterLog.toString()));
        } else {
            log.setVisibility(View.GONE);
        }

        // Remember, we handled last_bnc_sync == bnc_sync in the beginning of the overall function
        last_bnc_sync = AnnaLisa.annaLisa.bnc_sync;

        // Only a mismatch between stored and current mode touches the histogram row.
        // lastExpertMode is updated in expertModeChanged, not here, so while the two differ every
        // pass sets the same visibility again.
        if (lastExpertMode != legend) {
            View histoRow = a.findViewById(R.id.status_bnc_sync_histo_row);
            histoRow.setVisibility(legend ? View.VISIBLE : View.GONE);
        }

        /******************* SFP Similar, with more elements ***************/

        // cope with no SFP inserted
        if (AnnaLisa.annaLisa.sfpPresent()) {
            // Same flow as the BNC block, with two differences. A sync change also enables the
            // sync label and value. The dependent rows enable on a previous state of 0 or -1.
            if (AnnaLisa.annaLisa.sfp_sync != last_sfp_sync) {
                TextView tv_sfp_sync = a.findViewById(R.id.status_sfp_sync);
                ImageView img_sfp_sync = a.findViewById(R.id.status_sfp_icon_sync);

                a.findViewById(R.id.status_sfp_label_sync).setEnabled(true);
                a.findViewById(R.id.status_sfp_sync).setEnabled(true);
                last_sfp_level = -1;
                last_sfp_jitter = -1;
                last_sfp_freq = -1;
                last_sfp_ch_min = -1;

                switch (AnnaLisa.annaLisa.sfp_sync) {
                    case 0:
                        tv_sfp_sync.setText("No lock");
                        img_sfp_sync.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                        break;
                    case 1:// lock
                        if (AnnaLisa.annaLisa.sfp_ch_min == 127 && AnnaLisa.annaLisa.sfp_ch_max == 1) {
                            // channel status not yet determined
                            tv_sfp_sync.setText("No lock");
                            img_sfp_sync.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                        } else {
                            tv_sfp_sync.setText("Lock");
                            img_sfp_sync.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                        }
                        break;
                    case 2:
                        break;
                    case 3: // sync
                        tv_sfp_sync.setText("Sync");
                        img_sfp_sync.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                }
            }

            log = a.findViewById(R.id.status_sfp_sync_log);
            if (AnnaLisa.annaLisa.sfpSyncLog.size() > 0) {
                log.setVisibility(View.VISIBLE);
                log.setText(Html.fromHtml(AnnaLisa.annaLisa.sfpSyncLog.toString()));
            } else {
                log.setVisibility(View.GONE);
            }

            // Reuses the freq, average and i variables from the BNC part, while the SFP ring and
            // its index are independent.
            freq = 0;
            if (AnnaLisa.annaLisa.sfp_freq_avg > 0) {
                freq = 1.25E07 / AnnaLisa.annaLisa.sfp_freq_avg * 2048.0;
            }

            sfp_freqs[sfp_freq_idx++ % sfp_freqs.length] = freq;
            // calculate average
            average = 0.0;
            for (i = 0; i < sfp_freqs.length; i++) {
                if (sfp_freqs[i] > 0.0) {
                    average += sfp_freqs[i];
                } else {
                    break;
                }
            }
            if (i > 0) average = average / i;
            // Same 10 Hz jump rule as for BNC, measured against last_sfp_freq, which the
            // sync-change reset may have set to -1.
            if ((average > last_sfp_freq + 10.0) || (average < last_sfp_freq - 10.0)) {
                // jump in frequency, reset and use measured value
                for (i = 0; i < sfp_freqs.length; i++) {
                    sfp_freqs[i] = freq;
                }
            } else {
                freq = average;
            }

            if (freq != last_sfp_freq) {
                TextView tv_sfp_samplerate = a.findViewById(R.id.status_sfp_samplerate);
                TextView tv_sfp_label_samplerate = a.findViewById(R.id.status_sfp_label_samplerate);
                ImageView img_sfp_samplerate = a.findViewById(R.id.status_sfp_icon_samplerate);

                TextView l = a.findViewById(R.id.status_sfp_samplerate_log);

                if (AnnaLisa.annaLisa.sfpFreqLog.size() > 0) {
                    l.setVisibility(View.VISIBLE);
                    l.setText(Html.fromHtml(AnnaLisa.annaLisa.sfpFreqLog.toString()));
                } else {
                    l.setVisibility(View.GONE);
                }

                if (AnnaLisa.annaLisa.sfp_sync != 0) {
                    // Unlike the BNC row, a previous state of -1 also enables the label and value.
                    // A module reinserted with last_sfp_sync reset to -1 therefore gets its rows
                    // enabled again.
                    if (last_sfp_sync <= 0) {
                        tv_sfp_label_samplerate.setEnabled(true);
                        tv_sfp_samplerate.setEnabled(true);
                    }
                    if (freq == 0.0) {
                        tv_sfp_samplerate.setText("-");
                    } else {
                        tv_sfp_samplerate.setText(String.format("%1.1f Hz", freq));
                    }

                    // everything around round 32k, 44.1k, 48k, 64k, 88.2k, 96k is fine
                    if (((freq >= 32005) || (freq <= 31995))
                            && ((freq >= 44105) || (freq <= 44095))
                            && ((freq >= 48005) || (freq <= 47995))
                            && ((freq >= 64005) || (freq <= 63995))
                            && ((freq >= 88205) || (freq <= 88195))
                            && ((freq >= 96005) || (freq <= 95995))) {
                        img_sfp_samplerate.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                    } else {
                        img_sfp_samplerate.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                    }
                } else {
                    if (last_sfp_sync > 0) {
                        tv_sfp_label_samplerate.setEnabled(false);
                        tv_sfp_samplerate.setEnabled(false);
                        img_sfp_samplerate.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_grey));
                    }
                }
                last_sfp_freq = freq;
            }


            if (legend || ((AnnaLisa.annaLisa.sfp_ch_min != last_sfp_ch_min) ||
                    (AnnaLisa.annaLisa.sfp_ch_max != last_sfp_ch_max))) {
                TextView tv_sfp_format = a.findViewById(R.id.status_sfp_format);
                TextView tv_sfp_label_format = a.findViewById(R.id.status_sfp_label_format);
                ImageView img_sfp_format = a.findViewById(R.id.status_sfp_icon_format);

                if (AnnaLisa.annaLisa.sfp_sync != 0) {
                    if (last_sfp_sync <= 0) {
                        tv_sfp_label_format.setEnabled(true);
                        tv_sfp_format.setEnabled(true);
                    }
                    // There is no grey placeholder here; each branch below sets its own icon.
                    if (AnnaLisa.annaLisa.sfp_ch_min != AnnaLisa.annaLisa.sfp_ch_max) {
                        img_sfp_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                        if ((AnnaLisa.annaLisa.sfp_ch_min == 127) && (AnnaLisa.annaLisa.sfp_ch_max == 1)) {
                            tv_sfp_format.setText("-");
                        } else {
                            tv_sfp_format.setText(AnnaLisa.annaLisa.sfp_ch_min + ".." + AnnaLisa.annaLisa.sfp_ch_max + "ch encountered");
                        }
                    } else {
                        /************************************************
                         * Attention, magic numbers ahead
                         */
                        switch (AnnaLisa.annaLisa.sfp_ch_min) {
                            case 56:
                            case 64:
                                tv_sfp_format.setText(AnnaLisa.annaLisa.sfp_ch_min + "ch, 48k Frame");
                                img_sfp_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                                break;
                            case 28:
                            case 32:
                                tv_sfp_format.setText(AnnaLisa.annaLisa.sfp_ch_min + "ch, 96k Frame");
                                img_sfp_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                                break;
                            default:
                                if (legend) {
                                    tv_sfp_format.setText(AnnaLisa.annaLisa.sfp_ch_min + "/" + AnnaLisa.annaLisa.sfp_ch_max + " ch (min/max)");
                                } else {
                                    tv_sfp_format.setText(AnnaLisa.annaLisa.sfp_ch_min + "ch");
                                }
                                img_sfp_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                        }
                    }
                    // As for BNC, expert mode replaces the text chosen above with the raw channel,
                    // frame and remainder bounds.
                    if (legend) {
                        tv_sfp_format.setText("[" + AnnaLisa.annaLisa.sfp_ch_min + "/" + AnnaLisa.annaLisa.sfp_ch_max
                                + "] ch, [" + AnnaLisa.annaLisa.sfp_frame_min + "/" + AnnaLisa.annaLisa.sfp_frame_max
                                + "] bytes, [" + (AnnaLisa.annaLisa.sfp_frame_min - (AnnaLisa.annaLisa.sfp_ch_min * 4)) + "/"
                                + (AnnaLisa.annaLisa.sfp_frame_max - (AnnaLisa.annaLisa.sfp_ch_max * 4))
                                + "] sync patterns");
                    }
                } else {
                    if (last_sfp_sync > 0) {
                        tv_sfp_label_format.setEnabled(false);
                        tv_sfp_format.setEnabled(false);
                        img_sfp_format.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_grey));
                    }
                }
                // Only the minimum is cleared on a sync change, which already forces this block on
                // the next pass.
                last_sfp_ch_min = AnnaLisa.annaLisa.sfp_ch_min;
                last_sfp_ch_max = AnnaLisa.annaLisa.sfp_ch_max;
            }

            // level
            if (AnnaLisa.annaLisa.sfp_level != last_sfp_level) {
                TextView tv_sfp_level = a.findViewById(R.id.status_sfp_level);
                TextView tv_sfp_label_level = a.findViewById(R.id.status_sfp_label_level);
                ImageView img_sfp_level = a.findViewById(R.id.status_sfp_icon_level);

                // Without DMM support the row is greyed and shows a message. Otherwise the level
                // is divided by 10 and shown with one decimal, for example a level of -35 reads
                // '-3.5 dBm'.
                if (AnnaLisa.annaLisa.sfpHasDMM()) {
                    if (last_sfp_sync <= 0) {
                        tv_sfp_label_level.setEnabled(true);
                        tv_sfp_level.setEnabled(true);
                    }
                    // Status bits are tested in a fixed order: 0x40 low alarm, 0x10 high alarm,
                    // 0x80 low warning, 0x20 high warning. An alarm outranks a warning and low
                    // outranks high when several bits are set. With none set the icon is green.
                    if ((AnnaLisa.annaLisa.sfp_status & 0x40) > 0) {
                        img_sfp_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                        tv_sfp_level.setText(String.format("%1.1f dBm, LOW ALARM", ((float) AnnaLisa.annaLisa.sfp_level / 10)));
                    } else if ((AnnaLisa.annaLisa.sfp_status & 0x10) > 0) {
                        img_sfp_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                        tv_sfp_level.setText(String.format("%1.1f dBm, HIGH ALARM", ((float) AnnaLisa.annaLisa.sfp_level / 10)));
                    } else if ((AnnaLisa.annaLisa.sfp_status & 0x80) > 0) {
                        img_sfp_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                        tv_sfp_level.setText(String.format("%1.1f dBm, low warning", ((float) AnnaLisa.annaLisa.sfp_level / 10)));
                    } else if ((AnnaLisa.annaLisa.sfp_status & 0x20) > 0) {
                        img_sfp_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                        tv_sfp_level.setText(String.format("%1.1f dBm, high warning", ((float) AnnaLisa.annaLisa.sfp_level / 10)));
                    } else {
                        tv_sfp_level.setText(String.format("%1.1f dBm", ((float) AnnaLisa.annaLisa.sfp_level / 10)));
                        img_sfp_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                    }


                    TextView l = a.findViewById(R.id.status_sfp_level_log);
                    if (AnnaLisa.annaLisa.sfpLevelLog.size() > 0) {
                        l.setVisibility(View.VISIBLE);
                        l.setText(Html.fromHtml(AnnaLisa.annaLisa.sfpLevelLog.toString()));
                    } else {
                        l.setVisibility(View.GONE);
                    }


                    // The four limits and the value are all shifted up by 40, so they stay on one
                    // common scale; for example, a low alarm of -20 sits at 20.
                    RangeMeter meter = a.findViewById(R.id.status_sfp_level_rangemeter);
                    // offset by 40
                    meter.setLimits(AnnaLisa.annaLisa.lowAlarm + 40.0f, AnnaLisa.annaLisa.lowWarning + 40.0f, AnnaLisa.annaLisa.highWarning + 40.0f, AnnaLisa.annaLisa.highAlarm + 40.0f);
                    meter.setValue((AnnaLisa.annaLisa.sfp_level / 10) + 40);
                } else {
                    tv_sfp_label_level.setEnabled(false);
                    tv_sfp_level.setEnabled(false);
                    img_sfp_level.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_grey));
                    tv_sfp_level.setText("SFP module has no DMM capabilities.");

                }
                last_sfp_level = AnnaLisa.annaLisa.sfp_level;
            }

            // jitter
            if (AnnaLisa.annaLisa.sfp_jitter != last_sfp_jitter) {
                TextView tv_sfp_jitter = a.findViewById(R.id.status_sfp_jitter);
                TextView tv_sfp_label_jitter = a.findViewById(R.id.status_sfp_label_jitter);
                ImageView img_sfp_jitter = a.findViewById(R.id.status_sfp_icon_jitter);


                // The SFP jitter log is refreshed only when the jitter value changes, unlike the
                // BNC jitter log, which is refreshed every pass.
                TextView l = a.findViewById(R.id.status_sfp_jitter_log);
                if (AnnaLisa.annaLisa.sfpJitterLog.size() > 0) {
                    l.setVisibility(View.VISIBLE);
                    l.setText(Html.fromHtml(AnnaLisa.annaLisa.sfpJitterLog.toString()));
                } else {
                    l.setVisibility(View.GONE);
                }

                RangeMeter jmeter = a.findViewById(R.id.status_sfp_jitter_rangemeter);
                jmeter.setValue(AnnaLisa.annaLisa.sfp_jitter-0.5f);

                // Same thresholds and texts as the BNC jitter row. Here the enabling depends on
                // the previous sync state being 0 or -1, whereas the BNC row enables on every
                // change.
                if (last_sfp_sync <= 0) {
                    tv_sfp_label_jitter.setEnabled(true);
                    tv_sfp_jitter.setEnabled(true);
                }
                if (AnnaLisa.annaLisa.sfp_jitter > 16) {
                    img_sfp_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                    tv_sfp_jitter.setText(">5ns");
                } else if (AnnaLisa.annaLisa.sfp_jitter > 8) {
                    img_sfp_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                    tv_sfp_jitter.setText("<5ns");
                } else if (AnnaLisa.annaLisa.sfp_jitter > 4) {
                    img_sfp_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                    tv_sfp_jitter.setText("<4ns");
                } else if (AnnaLisa.annaLisa.sfp_jitter > 2) {
                    img_sfp_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                    tv_sfp_jitter.setText("<3ns");
                } else if (AnnaLisa.annaLisa.sfp_jitter > 1) {
                    img_sfp_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                    tv_sfp_jitter.setText("<2ns");
                } else {
                    img_sfp_jitter.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                    tv_sfp_jitter.setText("<1ns");
                }
                last_sfp_jitter = AnnaLisa.annaLisa.sfp_jitter;
            }
            // Cached only after all SFP rows, since they test the previous state.
            last_sfp_sync = AnnaLisa.annaLisa.sfp_sync;
            // Re-arms the no-module branch, so the next removal greys the rows again.
            last_sfp_present = true;
            // Compared with the row itself, as expert mode may have changed while no module was in.
            View histoRow = a.findViewById(R.id.status_sfp_sync_histo_row);
            // Comparing with the row's real visibility catches a mode change missed while the
            // module was out.
            if ((histoRow.getVisibility() == View.VISIBLE) != legend) {
                histoRow.setVisibility(legend ? View.VISIBLE : View.GONE);
            }

        } else {
            // no SFP
            if (last_sfp_present) {
                // was present before?
                // disable SFP gui elements
                a.findViewById(R.id.status_sfp_sync).setEnabled(false);
                // Runs once per removal, since last_sfp_present is set false below. It disables
                // every SFP label and value and greys all six SFP icons, including the protocol
                // icon that update_protocol otherwise sets.
                a.findViewById(R.id.status_sfp_label_sync).setEnabled(false);
                a.findViewById(R.id.status_sfp_samplerate).setEnabled(false);
                a.findViewById(R.id.status_sfp_label_samplerate).setEnabled(false);
                a.findViewById(R.id.status_sfp_format).setEnabled(false);
                a.findViewById(R.id.status_sfp_label_format).setEnabled(false);
                a.findViewById(R.id.status_sfp_level).setEnabled(false);
                a.findViewById(R.id.status_sfp_label_level).setEnabled(false);
                a.findViewById(R.id.status_sfp_jitter).setEnabled(false);
                a.findViewById(R.id.status_sfp_label_jitter).setEnabled(false);

                ((ImageView) a.findViewById(R.id.status_sfp_icon_sync)).setImageDrawable(
                        ContextCompat.getDrawable(a, R.mipmap.led_grey));
                ((ImageView) a.findViewById(R.id.status_sfp_icon_samplerate)).setImageDrawable(
                        ContextCompat.getDrawable(a, R.mipmap.led_grey));
                ((ImageView) a.findViewById(R.id.status_sfp_icon_format)).setImageDrawable(
                        ContextCompat.getDrawable(a, R.mipmap.led_grey));
                ((ImageView) a.findViewById(R.id.status_sfp_icon_level)).setImageDrawable(
                        ContextCompat.getDrawable(a, R.mipmap.led_grey));
                ((ImageView) a.findViewById(R.id.status_sfp_icon_jitter)).setImageDrawable(
                        ContextCompat.getDrawable(a, R.mipmap.led_grey));
                ((ImageView) a.findViewById(R.id.status_sfp_icon_protocol)).setImageDrawable(
                        ContextCompat.getDrawable(a, R.mipmap.led_grey));

                last_sfp_present = false;
                // a module put in again shows its rows anew, even with the same values
                last_sfp_sync = -1;
            }
        }
    }

    /**
     * Rebuilds the protocol row of each input from the parity flags and framing checks in
     * AnnaLisa.annaLisa. An input is checked only when its sync state is above 0; otherwise its
     * row is emptied, disabled and greyed. Errors turn the icon red and list one line each. A
     * warning alone turns it yellow. No finding shows 'OK'.
     */
    private void update_protocol() {
        // The reports are built fresh on each call, so no stale lines carry over from the previous
        // event.
        StringBuffer bnc = new StringBuffer();
        StringBuffer sfp = new StringBuffer();
        int num_errors;
        int num_warnings;

        final FragmentActivity a = getActivity();
        if (a == null) return;
        if (AnnaLisa.annaLisa == null) return;

        if (AnnaLisa.annaLisa != null) {
            TextView tv_bnc_label_protocol = a.findViewById(R.id.status_bnc_label_protocol);
            TextView tv_bnc_protocol = a.findViewById(R.id.status_bnc_protocol);
            ImageView img_bnc_protocol = a.findViewById(R.id.status_bnc_icon_protocol);

            TextView log = a.findViewById(R.id.status_bnc_protocol_log);
            if (AnnaLisa.annaLisa.bncProtocolLog.size() > 0) {
                log.setVisibility(View.VISIBLE);
                log.setText(Html.fromHtml(AnnaLisa.annaLisa.bncProtocolLog.toString()));
            } else {
                log.setVisibility(View.GONE);
            }

            if (AnnaLisa.annaLisa.bnc_sync > 0) {
                tv_bnc_label_protocol.setEnabled(true);
                tv_bnc_protocol.setEnabled(true);
                num_errors = 0;
                // Parity is checked for the first bnc_ch_min channels, capped at the length of the
                // BNC parity array, which is index 0. A false entry counts as an error reported
                // with a 1-based channel number, so entry 0 reads 'channel 1'.
                for (int i = 0; ((i < AnnaLisa.annaLisa.bnc_ch_min) && (i < AnnaLisa.annaLisa.protocol_parity[0].length)); i++) {
                    if (!(AnnaLisa.annaLisa.protocol_parity[0][i])) {
                        num_errors++;
                        bnc.append("Parity error in channel " + (i + 1) + "\n");
                    }
                }
                if (AnnaLisa.annaLisa.protocol_audio_sync_bnc) {
                    num_errors++;
                    // Each error ends its line, as the parity errors do; the warning comes last.
                    bnc.append("Sync pattern appears inside audio data\n");
                }
                if (AnnaLisa.annaLisa.protocol_illegal_sync_nibble_bnc) {
                    num_errors++;
                    bnc.append("Illegal sync nibble combination\n");
                }
                // issue warning for non-standard channel counts
                if ((AnnaLisa.annaLisa.bnc_ch_min != 28) && (AnnaLisa.annaLisa.bnc_ch_min != 32) && (AnnaLisa.annaLisa.bnc_ch_min != 56) && (AnnaLisa.annaLisa.bnc_ch_min != 64)) {
                    // Any minimum other than 28, 32, 56 or 64 gives one warning. For example, the
                    // 127 of a not yet measured count reads 'Non-standard number of channels
                    // (127)'. This text has no trailing newline, so it stays the last line
                    // appended.
                    num_warnings = 1;
                    bnc.append("Non-standard number of channels (" + AnnaLisa.annaLisa.bnc_ch_min + ")");
                } else {
                    num_warnings = 0;
                }
                // Errors decide the colour over the warning, and the shown report may list both
                // kinds.
                if (num_errors > 0) {
                    img_bnc_protocol.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                    tv_bnc_protocol.setText(bnc.toString());
                } else if (num_warnings > 0) {
                    img_bnc_protocol.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                    tv_bnc_protocol.setText(bnc.toString());
                } else {
                    img_bnc_protocol.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                    tv_bnc_protocol.setText("OK");
                }
                // generate sync histogram
                TextView histo = a.findViewById(R.id.status_bnc_sync_histo);
                // Called with 0 for BNC here and with 1 for SFP below, the same indices as
                // protocol_parity.
                histo.setText(Util.syncHistoString(0));
            } else {
                // Without sync the stale report is cleared, so an old error list does not remain
                // visible while the row is disabled.
                tv_bnc_protocol.setText("");
                tv_bnc_label_protocol.setEnabled(false);
                tv_bnc_protocol.setEnabled(false);
                img_bnc_protocol.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_grey));
            }

            /************************************* SFP *****************************/

            // SFP
            TextView tv_sfp_label_protocol = a.findViewById(R.id.status_sfp_label_protocol);
            TextView tv_sfp_protocol = a.findViewById(R.id.status_sfp_protocol);
            ImageView img_sfp_protocol = a.findViewById(R.id.status_sfp_icon_protocol);

            log = a.findViewById(R.id.status_sfp_protocol_log);
            if (AnnaLisa.annaLisa.sfpProtocolLog.size() > 0) {
                log.setVisibility(View.VISIBLE);
                log.setText(Html.fromHtml(AnnaLisa.annaLisa.sfpProtocolLog.toString()));
            } else {
                log.setVisibility(View.GONE);
            }

            // SFP follows the same rules as BNC, reading parity index 1 and its own framing flags.
            if (AnnaLisa.annaLisa.sfp_sync > 0) {
                tv_sfp_label_protocol.setEnabled(true);
                tv_sfp_protocol.setEnabled(true);
                num_errors = 0;
                for (int i = 0; ((i < AnnaLisa.annaLisa.sfp_ch_min) && (i < AnnaLisa.annaLisa.protocol_parity[1].length)); i++) {
                    if (!(AnnaLisa.annaLisa.protocol_parity[1][i])) {
                        num_errors++;
                        sfp.append("Parity error in channel " + (i + 1) + "\n");
                    }
                }
                if (AnnaLisa.annaLisa.protocol_audio_sync_sfp) {
                    num_errors++;
                    sfp.append("Sync pattern appears inside audio data\n");
                }
                if (AnnaLisa.annaLisa.protocol_illegal_sync_nibble_sfp) {
                    num_errors++;
                    sfp.append("Illegal sync nibble combination\n");
                }
                // issue warning for non-standard channel counts
                if ((AnnaLisa.annaLisa.sfp_ch_min != 28) && (AnnaLisa.annaLisa.sfp_ch_min != 32) && (AnnaLisa.annaLisa.sfp_ch_min != 56) && (AnnaLisa.annaLisa.sfp_ch_min != 64)) {
                    num_warnings = 1;
                    sfp.append("Non-standard number of channels (" + AnnaLisa.annaLisa.sfp_ch_min + ")");
                } else {
                    num_warnings = 0;
                }
                if (num_errors > 0) {
                    img_sfp_protocol.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_red));
                    tv_sfp_protocol.setText(sfp.toString());
                } else if (num_warnings > 0) {
                    img_sfp_protocol.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_yellow));
                    tv_sfp_protocol.setText(sfp.toString());
                } else {
                    img_sfp_protocol.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_green));
                    tv_sfp_protocol.setText("OK");
                }
                // generate histo
                TextView histo = a.findViewById(R.id.status_sfp_sync_histo);
                histo.setText(Util.syncHistoString(1));
            } else {
                tv_sfp_protocol.setText("");
                tv_sfp_label_protocol.setEnabled(false);
                tv_sfp_protocol.setEnabled(false);
                img_sfp_protocol.setImageDrawable(ContextCompat.getDrawable(a, R.mipmap.led_grey));
            }
        } else {
            a.findViewById(R.id.status_bnc_protocol).setEnabled(false);
            a.findViewById(R.id.status_bnc_label_protocol).setEnabled(false);
            a.findViewById(R.id.status_bnc_icon_protocol).setEnabled(false);

            a.findViewById(R.id.status_sfp_protocol).setEnabled(false);
            a.findViewById(R.id.status_sfp_label_protocol).setEnabled(false);
            a.findViewById(R.id.status_sfp_icon_protocol).setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new layout, say on coming back from an error log, shows nothing yet: as in the
        // constructor, the next update draws every row.
        last_bnc_sync = -1;
        last_sfp_sync = -1;
        last_sfp_present = true;
        // With lastExpertMode false, the first pass in expert mode shows the BNC histogram row of
        // the new layout.
        lastExpertMode = false;
        return inflater.inflate(R.layout.fragment_item_status, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment in the static AnnaLisa.currentFragment and sets the title only
        // when a device object exists.
        AnnaLisa.currentFragment = this;
        if (AnnaLisa.annaLisa != null) {
            AnnaLisa.annaLisa.setTitle();
        }
        // Both redraws run on every resume, so the rows show the current device values without
        // waiting for the next update event.
        update_status();
        update_protocol();
    }

}
