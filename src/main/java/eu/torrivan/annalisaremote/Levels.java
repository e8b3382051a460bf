/*
 * Draws level meters for two ports, BNC and SFP, with up to 64 channels each, and smooths the raw
 * levels given to update into meters with peak hold, a timed fall and a limited RMS rise. update
 * keeps the shown values in cur_peak and cur_rms, with BNC at indices 0-63 and SFP at 64-127, and
 * posts a redraw. onDraw then paints either the overview, which stacks both ports to fit the
 * screen, or the wider detail view inside a HorizontalScrollView. setNewSize must supply the
 * screen size first, because setFullScreen derives the caption size and every meter dimension from
 * it. The channel counts and the no-signal state are read from the shared AnnaLisa.annaLisa
 * instance on every draw, and a tap switches views and scrolls to the tapped group of eight
 * channels.
 */
package eu.torrivan.annalisaremote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

/*
 * This is an Android View to display the level meters in AnnaLisa Remote.
 *
 * There are two possible views:
 * - An overview that displays the meters of both ports (BNC and SFP) at once
 *
 * - A detail view which displays every channel with its peak and RMS value.
 *   This view scrolls horizontally.
 *
 * Tapping the screen switches between both views.
 */
public class Levels extends View implements View.OnTouchListener {
    // Switch between the two views
    private boolean details;
    /**
     * Becomes true once the first overview draw has applied the full-screen layout; until then
     * drawOverview only sizes the view.
     */
    private boolean fullSizeSet;

    /**
     * Text size for the large port names and the no-signal text, set by calculateBigFont from the
     * meter size.
     */
    private float bigFontSize;
    /**
     * Lets drawOverview compute the big font size only once.
     */
    private boolean bigFontCalculated;

    // Screen size cache
    private int vpWidth;
    private int vpHeight;
    /**
     * Drawing size; setNewSize copies the viewport size into these unchanged, and the slot pitch,
     * caption size and detail dimensions derive from them.
     */
    private float scaledWidth;
    private float scaledHeight;
    private int width;

    /**
     * Caption text size, replaced by scaledHeight/40 in setFullScreen; each caption row is
     * captionSize + 10 pixels high.
     */
    private float captionSize = 10f;

    private int offset;

    // Group to scroll to on the next draw of the detail view (0: no jump).
    private int jumpX;

    // Did we notify the user that he may want to use the detail view?
    private boolean toast_shown = true;

    // Width of the detail view.
    private int detail_width;

    // Position of the detail view graphs.
    private float detail_top;
    /**
     * Height of a detail meter and width of one detail channel slot; setFullScreen overwrites both
     * and makes the width one fifteenth of the height.
     */
    private float detail_chheight = 10f;
    private float detail_chwidth = 40f;
    private final static int detail_gap = 20; // Between different ports
    /**
     * Inset in pixels of the meter area inside a port border in the detail view.
     */
    private final static int detail_borderwidth = 2;
    private final static int detail_groupgap = 2; // Between two 8-groups

    private byte[] data;

    // Colors/Paints for the graph
    private Paint borderPaint;
    private Paint linePaint;
    private Paint bgPaint;
    private Paint bgLightPaint;
    private Paint bgDarkPaint;
    private Paint bgDimPaint;
    private Paint rmsPaint;
    private Paint peakPaint;
    private Paint captionPaintSmall;
    private Paint captionPaintDetail;
    private Paint portPaint;

    private int channels;

    // We need to keep track of all levels sent by AnnaLisa in order to
    // implement analog-VU-meter-like decay.
    private final short[] cur_peak = new short[128];
    /**
     * Shown levels in tenths of a dB; -32768 marks a channel with no level, which is printed as
     * minus infinity and drawn without bars.
     */
    private final short[] cur_rms = new short[128];
    private final int fullWidth = 0;
    /**
     * Values shown before the current update; update copies cur_* here first and derives the new
     * shown value from them.
     */
    private final short[] last_peak = new short[128];
    private final short[] last_rms = new short[128];

    private final double peak_falloff = 117.0/10;

    private final double rms_falloff = 117/10.0;

    private final double rms_rise = 234/10.0;

    // Number of updates a new peak value is held
    private final double peak_hold = 10;

    // Remaining hold updates per channel
    private final short[] peak_holds = new short[128];

    private final double rate = 300.0 / 300;

    /**
     * Builds the paints and seeds the levels, then registers the view as its own touch listener so
     * taps reach onTouch.
     */
    public Levels(Context c, AttributeSet a) {
        super(c, a);
        init();
        setOnTouchListener(this);
    }

    public Levels(Context c, AttributeSet a, int d) {
        super(c, a, d);
    }

    private void centerStr(Canvas ca, String s, float x, float width,
                           float y, Paint p) {
        // Centers s in the span that starts at x and has the given width; y is the text baseline.
        ca.drawText(s, x + (width - p.measureText(s)) / 2, y, p);
    }

    /**
     * Centers a channel number in a slot the same way centerStr centers text.
     */
    private void centerCH(Canvas ca, int i, float width,
            float x, float bottom, Paint p) {
        String s = Integer.toString(i);
        float off = (width - p.measureText(s)) / 2;
        ca.drawText(s,  x + off, bottom, p);
    }
    /**
     * Formats a level in tenths of a dB and centers it: -32768 gives minus infinity, -123 gives
     * "-12.3", and -5 gives "-0.5", where the sign is added by hand because i/10 is 0.
     */
    private void centerDB(Canvas ca, short i, float pos,
                          float width, float bottom, Paint p) {
        String s;
        if (i == -32768) s = "-\u221e";
        else if (i == 0) s = "0";
        else s = (i < 0 && i > -10 ? "-" : "") + i/10+"."+(-i)%10;
        float off = (width - p.measureText(s))/2;
        ca.drawText(s, pos + off, bottom, p);
    }
    /**
     * Draws the detail view: each port gets 64 slots of detail_chwidth in eight groups, with
     * channel number, peak and RMS printed above each slot and a thin bar in the slot's middle
     * fifth.
     */
    private void drawDetails(Canvas ca) {

        // Top of the graphs, below three caption lines
        final float top = (captionSize + 10)*3;
        // After setFullScreen this equals the view height, because detail_chheight is scaledHeight
        // minus top minus 4.
        final float bottom = top + 4 + detail_chheight;

        // Width of 64 slots; 14 more pixels hold the seven 2-pixel gaps between groups and 4 more
        // the borders.
        final float meters_width = detail_chwidth * 64;
        final float bnc_lines_end = meters_width + 14;

        // BNC boundaries
        final float bnc_right = meters_width + 4 + 14;
        ca.drawRect(0, top, bnc_right, bottom, borderPaint);

        // SFP boundaries
        final float sfp_start = bnc_lines_end + 4 + detail_gap;
        // sfp_start lies at meters_width + 18 + detail_gap, so the SFP border ends at 2 *
        // meters_width + 56, the detail_width that setFullScreen computes.
        final float sfp_right = sfp_start + 4 + meters_width + 14;
        ca.drawRect(sfp_start, top, sfp_right, bottom, borderPaint);

        // Pixels per dB, with 138.5 dB spanning the meter height; a level of -200 (-20.0 dB) puts
        // its bar top 20 * db below the meter top.
        final float db = (float) (detail_chheight/138.5);
        // Bars are one fifth of a slot wide and start two fifths in, which centers them in the
        // slot.
        final float dch = (detail_chwidth/5);
        final float off = dch*2;


        // Scrolls once to the group chosen in onTouch: each group adds 8 slots plus 2 gap pixels,
        // and SFP groups (8-15) add detail_gap; jumpX 10 gives 80 slots + 20 + detail_gap.
        // Resetting jumpX keeps later draws from undoing the user's scrolling, and the first BNC
        // group (0) never scrolls.
        if (jumpX > 0) {
            final float x1 = jumpX * 8 * detail_chwidth;
            final float x2 = jumpX * 2f;
            final int x3 = ( (jumpX >= 8)? detail_gap: 0 );
            final int x = (int)(x1 + x2 + x3);
            performJump(x);
            jumpX = 0;
        }

        // BNC meters
        if (AnnaLisa.annaLisa.bnc_ch_min != 127) {
            // A bnc_ch_min of 127 marks a port without signal, for which only the border is drawn;
            // otherwise the reported count is capped at the 64 slots.
            int ch_max = AnnaLisa.annaLisa.bnc_ch_max;
            if (ch_max > 64) ch_max = 64;
            // Reduces the shown count by the configured FS value: 2 divides by 4, 3 by 8, and 1
            // halves it only for counts of 56 or more; other values keep it. Example: 64 channels
            // show 32 with FS 1 and 16 with FS 2.
            switch (AnnaLisa.annaLisa.config.getFS()) {
                case 2: ch_max /= 4; break;
                case 3: ch_max /= 8; break;
                case 1:
                    if (AnnaLisa.annaLisa.bnc_ch_max >= 56) {
                        ch_max /= 2;
                    }
                    break;
            }

            // Draw every 8-box
            for (int i = 0; i < 8; i++) {
                // Alternating light and dark boxes mark the eight groups; each box starts 8 slots
                // plus 2 pixels after the previous one.
                ca.drawRect((i == 0) ? 0 : i*(8*detail_chwidth+detail_groupgap) + detail_borderwidth,
                        top + detail_borderwidth,
                        i*(8*detail_chwidth+detail_groupgap) + detail_borderwidth + 8*detail_chwidth,
                        top + detail_borderwidth + detail_chheight,
                        (i%2 == 0) ? bgLightPaint : bgDarkPaint);
            }
            // Draw horizontal dB lines
            for (int d = 10; d <= 130; d+=10) {
                // A grid line every 10 dB, from -10 to -130 dB.
                ca.drawLine(detail_borderwidth, d*db + top + detail_borderwidth,
                        bnc_lines_end,
                        d*db + top + detail_borderwidth, linePaint);
            }
            // Draw empty channels rect
            if (ch_max < 64) {
                // Dims the area from the first unused slot to the port end; ch_max/8 counts the
                // group gaps before it, so ch_max 16 starts at 16 slots + 4 pixels + border, the
                // left edge of the third group.
                ca.drawRect(ch_max*detail_chwidth + detail_borderwidth + ch_max/8*detail_groupgap,
                        top + detail_borderwidth,
                        meters_width + detail_borderwidth + 14,
                        top + detail_borderwidth + detail_chheight,
                        bgDimPaint);
            }

            // Now for the bars
            for (int i = 0; i < ch_max; i++) {

                // First, draw channel numbers, peak and RMS value
                final float chbx = i/8*detail_groupgap + detail_borderwidth + i * detail_chwidth;
                // Three caption rows: the channel number two rows above the meter, the peak one
                // row above, and the RMS 5 pixels above the meter top.
                centerCH(ca, i + 1, detail_chwidth, chbx,
                        top - 2 * (captionSize + 10),
                        captionPaintSmall);
                centerDB(ca, cur_peak[i], chbx, detail_chwidth,
                        top - (captionSize + 10),
                        captionPaintSmall);
                centerDB(ca, cur_rms[i], chbx, detail_chwidth,
                        top - 5,
                        captionPaintSmall);

                final float bar_top = top + detail_borderwidth;
                final float bar_bottom = bar_top + detail_chheight;

                // Meter background
                ca.drawRect(chbx + off,
                        bar_top,
                        chbx + off + dch,
                        bar_bottom, bgPaint);

                // Draw the RMS value
                if (cur_rms[i] > -32768) {
                    // The RMS bar runs from its level to the meter bottom; -cur_rms/10 truncates
                    // to whole dB, so -205 draws at 20 dB.
                    ca.drawRect(chbx + off,
                            bar_top + (-cur_rms[i] / 10) * db,
                            chbx + off + dch, bar_bottom, rmsPaint);
                }
                // Draw the peak value, if valid
                if (cur_peak[i] > -32768) {
                    // The peak is a band 2 dB tall centered on the peak level, drawn over the RMS
                    // bar.
                    ca.drawRect(chbx + off, bar_top + (-cur_peak[i] / 10 - 1) * db,
                                chbx + off + dch, bar_top + (-cur_peak[i] / 10 + 1) * db,
                                peakPaint);
                }
            }
        }

        // SFP meters

        if (AnnaLisa.annaLisa.sfp_ch_min != 127) {
            // Same cap and FS reduction as for BNC, using the SFP counts.
            int ch_max = AnnaLisa.annaLisa.sfp_ch_max;
            if (ch_max > 64) ch_max = 64;
            switch (AnnaLisa.annaLisa.config.getFS()) {
                case 2: ch_max /= 4; break;
                case 3: ch_max /= 8; break;
                case 1:
                    if (AnnaLisa.annaLisa.sfp_ch_max >= 56) {
                        ch_max /= 2;
                    }
                    break;
            }
            // Draw every 8-box
            for (int i = 0; i < 8; i++) {
                // SFP group boxes use the BNC layout shifted right by sfp_start.
                final float boxx = sfp_start + detail_borderwidth + i*(8*detail_chwidth+detail_groupgap);
                ca.drawRect(boxx,
                        top + detail_borderwidth,
                        boxx + 8*detail_chwidth,
                        top + detail_borderwidth + detail_chheight,
                        (i%2 == 0) ? bgLightPaint : bgDarkPaint);
            }

            // Draw horizontal dB lines
            for (int d = 10; d <= 130; d+=10) {
                ca.drawLine(sfp_start + detail_borderwidth,
                        d*db + top + detail_borderwidth,
                        sfp_start + 14 + meters_width,
                        d*db + top + detail_borderwidth,
                        linePaint);
            }

            // Draw empty channels rect
            if (ch_max < 64) {
                // Same dimming as for BNC, shifted by sfp_start.
                ca.drawRect(ch_max/8*detail_groupgap + (ch_max*detail_chwidth + sfp_start + detail_borderwidth),
                        top + detail_borderwidth,
                        sfp_start + detail_borderwidth + meters_width + 14,
                        top + detail_borderwidth + detail_chheight,
                        bgDimPaint);
            }

            // Now for the bars
            for (int i = 0; i < ch_max; i++) {

                // First, draw channel numbers, peak and RMS value
                final float chbx = sfp_start + detail_borderwidth + i * detail_chwidth + i/8*detail_groupgap;
                centerCH(ca, i + 1, detail_chwidth, chbx,
                        top - 2 * (captionSize + 10),
                        captionPaintSmall);
                // SFP levels are read at i + 64, so SFP channel 1 shows index 64.
                centerDB(ca, cur_peak[i+64], chbx, detail_chwidth,
                        top - (captionSize + 10),
                        captionPaintSmall);
                centerDB(ca, cur_rms[i+64], chbx, detail_chwidth,
                        top - 5,
                        captionPaintSmall);

                final float bar_top = top + detail_borderwidth;
                final float bar_bottom = bar_top + detail_chheight;

                // Meter background
                ca.drawRect(chbx + off,
                            bar_top,
                            chbx + off + dch,
                            bar_bottom, bgPaint);

                // Draw the RMS value
                if (cur_rms[i+64] > -32768) {
                    ca.drawRect(chbx + off,
                                bar_top + (-cur_rms[i+64] / 10) * db,
                                chbx + off + dch,
                                bar_bottom, rmsPaint);
                }
                // Draw the peak value, if valid
                if (cur_peak[i+64] > -32768) {
                    ca.drawRect(chbx + off,
                                bar_top + (-cur_peak[i+64] / 10 - 1) * db,
                                chbx + off + dch,
                                bar_top + (-cur_peak[i+64] / 10 + 1) * db,
                                peakPaint);
                }

            }
        }


    }

    // Calculate the size of the huge "BNC"/"SFP"
    private void calculateBigFont(float width, float height) {
        // Starts at half the meter height. The first check measures "BNC: NO SIGNAL" at
        // scaledHeight; each failed check lowers bigFontSize by one and measures again at that
        // size, until the text fits in 80% of the width.
        bigFontSize = height/2;
        // Shrink until the "no signal" text fits into 8/10 of the width.
        bgLightPaint.setTextSize(scaledHeight);
        while (
                bgLightPaint.measureText("BNC: NO SIGNAL") >
                8 * width / 10) {
            bigFontSize--;
            bgLightPaint.setTextSize(bigFontSize);
        }
        // Port names use the same size, so they line up with the no-signal text.
        portPaint.setTextSize(bigFontSize);
        bigFontCalculated = true;
    }
    /**
     * Draws both ports stacked, each in half the screen height, with 64 slots spread across the
     * full width.
     */
    private void drawOverview(Canvas ca) {

        // setLayoutParams requests a new layout, so the first call only sizes the view, and a
        // later draw does the painting.
        if (! fullSizeSet) {
            setFullScreen();
            fullSizeSet = true;
            return;
        }

        // Slot width: the screen width less 18 pixels (two 2-pixel borders plus seven 2-pixel
        // group gaps), shared by 64 channels; 1080 pixels give 16.59 per slot.
        final float pitch = (scaledWidth - 18) / 64;
        // Meter height for each half: half the screen less the caption row and borders, again
        // spanning 138.5 dB.
        final float totalHeight = scaledHeight/2 - 34;
        final float db = (float) (totalHeight/138.5);
        // The SFP half starts at the screen middle plus one caption row.
        final float sfp_top = scaledHeight/2 + captionSize + 10;
        final float dch = pitch/5;
        final float off = dch*2;     // X offset of the meter bar within a channel
        final float bnc_top = captionSize + 10;

        if (! bigFontCalculated) calculateBigFont(pitch*64 + 14, totalHeight);

        // Caption every channel if the numbers fit, otherwise every 8th one
        boolean narrow = captionPaintSmall.measureText("64") <= pitch;

        final float meters_width = pitch*64;
        // box_right works out to scaledWidth; meters_end is the right edge of the last group box,
        // 64 * pitch + 16.
        final float box_right = meters_width + 4 + 14;
        final float bnc_bottom = bnc_top + 4 + totalHeight;
        final float sfp_bottom = sfp_top + 4 + totalHeight;
        final float meters_end = meters_width + 2 + 14;

        // Draw BNC and SFP screens
        ca.drawRect(0, bnc_top, box_right, bnc_bottom, borderPaint);
        ca.drawRect(0, sfp_top, box_right, sfp_bottom, borderPaint);

        // BNC meters
        if (AnnaLisa.annaLisa.bnc_ch_min == 127) {
            // Draw "no signal" area
            ca.drawRect(2,
                        bnc_top + 2,
                        meters_end,
                        bnc_top + 2 + totalHeight,
                        bgDarkPaint);
            // Places the text baseline by bigFontSize so the large text sits near the middle of
            // the meter area.
            centerStr(ca, "BNC: NO SIGNAL",
                      2,
                      meters_end,
                      bnc_top + totalHeight - (totalHeight-bigFontSize)/2-20, bgLightPaint);
        } else {
            // Same cap and FS reduction as in drawDetails.
            int ch_max = AnnaLisa.annaLisa.bnc_ch_max;
            if (ch_max > 64) ch_max = 64;
            switch (AnnaLisa.annaLisa.config.getFS()) {
                case 2: ch_max /= 4; break;
                case 3: ch_max /= 8; break;
                case 1:
                    if (AnnaLisa.annaLisa.bnc_ch_max >= 56) {
                        ch_max /= 2;
                    }
                    break;
            }

            // Draw every 8-box
            for (int i = 0; i < 8; i++) {
                // Group i starts 8 slots plus 2 pixels after group i - 1, behind a 2-pixel border.
                final float boxx = i*(8*pitch+2)+2;
                ca.drawRect(boxx, bnc_top+2, boxx+8*pitch, bnc_top+2+totalHeight,
                        (i%2 == 0) ? bgLightPaint : bgDarkPaint);
            }
            // Draw huge BNC caption
            centerStr(ca, "BNC",
                      2,
                      meters_end,
                      bnc_top + totalHeight - (totalHeight-bigFontSize)/2-20, portPaint);

            // Draw horizontal dB lines
            for (int d = 10; d <= 130; d+=10) {
                ca.drawLine(2, d*db + 4 + bnc_top,
                            meters_width + 14,
                            d*db + bnc_top + 4, linePaint);
            }
            // Draw empty channels rect
            if (ch_max < 64) {
                // Dims from the first unused slot; ch_max 16 starts at 16 * pitch + 6, the left
                // edge of the third group box.
                ca.drawRect(ch_max*pitch + 2 + ch_max/8*2,
                        bnc_top+2,
                        meters_end,
                        bnc_top+2+totalHeight, bgDimPaint);
            }
            // The cap and divisions leave at most 16 channels for FS 2 and 8 for FS 3, so this box
            // appears only for a 32- or 28-channel port while getFS() returns a value other than
            // 1, 2 or 3.
            if (ch_max == 32 || ch_max == 28) {
                if (AnnaLisa.annaLisa.config.getFS() != 1) {
                    final String caption = "Warning: 96k frame on BNC input, but 1FS configuration.";
                    Util.infoBox(ca, 33*pitch+8, pitch*30, bnc_top + totalHeight/5, totalHeight*4/10, caption);
                }
            }

            // Now for the bars
            for (int i = 0; i < ch_max; i++) {
                // When narrow is false, only the first channel of each group (1, 9, 17 ...) is
                // captioned.
                if (narrow || i%8 == 0) {
                    final float chbx = pitch*i + i/8*2 + 2;
                    centerCH(ca, i + 1, pitch, chbx,
                            bnc_top - 5,
                            captionPaintSmall);
                }

                // Same slot position as the caption, plus the two-fifths offset that centers the
                // bar.
                final float bar_left = pitch * i + 2 + i/8*2 + off;
                final float bar_top = bnc_top + 2;
                final float bar_right = bar_left + dch;
                final float bar_bottom = bar_top + totalHeight;

                // Meter background
                ca.drawRect(bar_left, bar_top, bar_right, bar_bottom, bgPaint);

                // Draw the RMS value
                if (cur_rms[i] > -32768) {
                    // The RMS bar fills from its level to the meter bottom.
                    ca.drawRect(bar_left,
                                bar_top + (-cur_rms[i] / 10) * db,
                                bar_right,
                                bar_bottom, rmsPaint);
                }
                // Draw the peak value, if valid
                if (cur_peak[i] > -32768) {
                    // Peak band 2 dB tall centered on the peak level.
                    ca.drawRect(bar_left,
                                bar_top + (-cur_peak[i] / 10 - 1) * db,
                                bar_right,
                                bar_top + (-cur_peak[i] / 10 + 1) * db, peakPaint);
                }
            }
        }

        // SFP meters

        if (AnnaLisa.annaLisa.sfp_ch_min == 127) {
            // Draw "no signal" area
            ca.drawRect(2,
                        sfp_top + 2,
                        meters_end,
                        sfp_top + 2 + totalHeight,
                        bgDarkPaint);
            centerStr(ca, "SFP: NO SIGNAL",
                      2,
                      meters_end,
                      sfp_top + totalHeight - (totalHeight-bigFontSize)/2-20, bgLightPaint);
        } else {
            // Same cap and FS reduction as for BNC, using the SFP counts.
            int ch_max = AnnaLisa.annaLisa.sfp_ch_max;
            if (ch_max > 64) ch_max = 64;
            switch (AnnaLisa.annaLisa.config.getFS()) {
                case 2: ch_max /= 4; break;
                case 3: ch_max /= 8; break;
                case 1:
                    if (AnnaLisa.annaLisa.sfp_ch_max >= 56) {
                        ch_max /= 2;
                    }
                    break;
            }
            // Draw every 8-box
            for (int i = 0; i < 8; i++) {
                final float boxx = i*(8*pitch+2)+2;
                ca.drawRect(boxx, sfp_top+2, boxx+8*pitch, sfp_top+2+totalHeight,
                        (i%2 == 0) ? bgLightPaint : bgDarkPaint);
            }
            // Draw huge SFP caption
            centerStr(ca, "SFP",
                      2,
                      meters_end,
                      sfp_top + totalHeight - (totalHeight-bigFontSize)/2-20, portPaint);

            // Draw horizontal dB lines
            for (int d = 10; d <= 130; d+=10) {
                ca.drawLine(2, d*db + 4 + sfp_top,
                            meters_width + 14,
                            d*db + sfp_top + 4, linePaint);
            }
            // Draw empty channels rect
            if (ch_max < 64) {
                ca.drawRect(ch_max*pitch + 2 + ch_max/8*2,
                    sfp_top+2,
                    meters_end,
                    sfp_top+2+totalHeight, bgDimPaint);
            }
            // Same warning rule as for BNC.
            if (ch_max == 32 || ch_max == 28) {
                if (AnnaLisa.annaLisa.config.getFS() != 1) {
                    final String caption = "Warning: 96k frame on SFP input, but 1FS configuration.";
                    Util.infoBox(ca, 33*pitch+8, pitch*30, sfp_top + totalHeight/5, 4*totalHeight/10, caption);
                }
            }

            // Now for the bars
            for (int i = 0; i < ch_max; i++) {
                if (narrow || i%8 == 0) {
                    // Caption and bar positions match the BNC half; only the top and level index
                    // differ.
                    final float chbx = pitch*i + 2 + i/8*2;
                    centerCH(ca, (i + 1), pitch, chbx,
                            sfp_top - 5,
                            captionPaintSmall);
                }

                final float bar_left = pitch * i + 2 + i/8*2 + off;
                final float bar_top = sfp_top + 2;
                final float bar_right = bar_left + dch;
                final float bar_bottom = bar_top + totalHeight;

                // Meter background
                ca.drawRect(bar_left, bar_top, bar_right, bar_bottom, bgPaint);

                // Draw the RMS value
                if (cur_rms[i+64] > -32768) {
                    // SFP levels are read at i + 64.
                    ca.drawRect(bar_left,
                                bar_top + (-cur_rms[i+64] / 10) * db,
                                bar_right,
                                bar_bottom, rmsPaint);
                }
                // Draw the peak value, if valid
                if (cur_peak[i+64] > -32768) {
                    ca.drawRect(bar_left,
                                bar_top + (-cur_peak[i+64] / 10 - 1) * db,
                                bar_right,
                                bar_top + (-cur_peak[i+64] / 10 + 1) * db, peakPaint);
                }
            }
        }
    }

    private void init() {
        // Paints as ARGB colors: dark grey meter background, green RMS, yellow peak and a
        // translucent black for unused channels.
        borderPaint = new Paint();
        borderPaint.setColor(0xff000000);
        linePaint = new Paint();
        linePaint.setColor(0xffbbbbbb);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(0xff444444);

        bgLightPaint = new Paint();
        bgLightPaint.setStyle(Paint.Style.FILL);
        bgLightPaint.setColor(0xff999999);

        bgDarkPaint = new Paint();
        bgDarkPaint.setStyle(Paint.Style.FILL);
        bgDarkPaint.setColor(0xff777777);

        bgDimPaint = new Paint();
        bgDimPaint.setStyle(Paint.Style.FILL);
        bgDimPaint.setColor(0x44000000);

        rmsPaint = new Paint();
        rmsPaint.setStyle(Paint.Style.FILL);
        rmsPaint.setColor(0xff00ff00);

        peakPaint = new Paint();
        peakPaint.setStyle(Paint.Style.FILL);
        peakPaint.setColor(0xffffff00);

        captionPaintSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
        captionPaintSmall.setColor(0xff000000);
        captionPaintSmall.setTextSize(10);

        captionPaintDetail = new Paint(Paint.ANTI_ALIAS_FLAG);
        captionPaintDetail.setColor(0xff000000);
        captionPaintDetail.setTextSize(12);

        portPaint = new Paint();
        portPaint.setStyle(Paint.Style.FILL);
        portPaint.setColor(0xff888888);

        // Start with the current AnnaLisa levels, or -oo dB if there are none yet.
        for (int i = 0; i < 128; i++) {
            // With an AnnaLisa instance the meters start at its current levels, and last values
            // start one tenth of a dB lower; without one, every channel starts at -32768 and shows
            // no bars.
            if (AnnaLisa.annaLisa != null) {
                cur_peak[i] = AnnaLisa.annaLisa.peak[i];
                cur_rms[i] = AnnaLisa.annaLisa.rms[i];
                last_peak[i] = (short) (AnnaLisa.annaLisa.peak[i]-1);
                last_rms[i] = (short) (AnnaLisa.annaLisa.rms[i]-1);
            } else {
                cur_peak[i] = -32768;
                cur_rms[i] = -32768;
                last_peak[i] = -32768;
                last_rms[i] = -32768;
            }

        }
    }

    /**
     * Stores the viewport size that every drawing dimension derives from and applies the
     * full-screen layout.
     */
    public void setNewSize(int width, int height) {
        vpWidth = width;
        vpHeight = height;

        scaledWidth = width;
        scaledHeight = height;

        invalidate();

        setFullScreen();
    }

    /**
     * Sizes the view to the screen and derives the detail geometry; for a height of 1000,
     * captionSize is 25, detail_top 105, detail_chheight 891 and detail_chwidth 59.4.
     */
    private void setFullScreen() {
        setLayoutParams(new LinearLayout.LayoutParams((int) scaledWidth, (int) scaledHeight));
        captionSize = scaledHeight/40;
        captionPaintSmall.setTextSize(captionSize);
        detail_top = (captionSize+10)*3;
        detail_chheight = scaledHeight - (detail_top + 4);
        detail_chwidth = detail_chheight/15;
        // 128 slots plus 28 group-gap pixels, 8 border pixels and detail_gap, matching the SFP
        // right edge in drawDetails.
        detail_width = (int) (detail_chwidth*128 + 28 + 8 + 20);
    }

    private void performJump(int offsetX) {
        // getContext() must be an Activity whose layout holds levelScroll, or the cast or lookup
        // fails.
        Activity activity = (Activity) getContext();
        HorizontalScrollView scrollView = activity.findViewById(R.id.levelScroll);
        scrollView.scrollTo(offsetX, 0);
    }

    private void jumpTo(int group, int port) {
        // SFP groups are numbered 8-15, which lets drawDetails add detail_gap for them.
        jumpX = port*8 + group;
    }

    @Override
    public void onDraw(Canvas ca) {
        if (details) {
            drawDetails(ca);
        } else {
            // The flag is set after showing, so the hint appears at most once.
            if (! toast_shown) {
                CharSequence text = "Tap anywhere to see details";
                Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                toast.show();
                toast_shown = true;
            }
            drawOverview(ca);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

    	int action = event.getAction();
    	// Only a finished tap toggles the view. The finger going down is taken, or the lift would
    	// not come here; the scroll view still takes over a drag.
    	if (action != MotionEvent.ACTION_UP) return action == MotionEvent.ACTION_DOWN;

    	LevelCaption cv;
    	Activity activity = (Activity) getContext();
    	// The LevelCaption view is shown alongside the detail view and hidden for the overview.
    	cv = activity.findViewById(R.id.levelcaption);
    	if (details) {
    		// Back to the overview
    		setFullScreen();
    		details = false;
    		cv.hide();
    	} else {
    		// Widen the view for the detail view and scroll to the tapped group
    		setLayoutParams(new LinearLayout.LayoutParams(detail_width, vpHeight));
    		// The group comes from the tap's share of the width and the port from its half of the
    		// height; x = 300 of 1080 in the lower half gives group 2, port 1, so jumpX is 10.
    		jumpTo((int)(8*event.getX()/scaledWidth), (event.getY()>scaledHeight/2)?1:0);
    		details = true;
    		cv.show(vpHeight);
    	}

		return true;
	}

    /**
     * Advances every meter by one step: new peaks are held for peak_hold updates and then fall by
     * 11.7 dB per update, while RMS falls at that rate and rises by at most 23.4 dB; no shown
     * value passes the input.
     */
    public void update(short[] peak, short[] rms) {
        for (int i = 0; i < 128; i += 1) {
            // Save this iteration's peak value
            last_peak[i] = cur_peak[i];
            // A higher peak restarts the hold; while it lasts, the shown peak stays even if the
            // input drops.
            if (peak[i] > last_peak[i]) {
                // Keep this level for some time
                peak_holds[i] = (short) peak_hold;
                cur_peak[i] = peak[i];
            } else if (peak_holds[i] > 0) {
                peak_holds[i]--;
                // Keep this level
                cur_peak[i] = last_peak[i];
            } else {
                // Fall by 11.7 dB per update (levels are in 1/10 dB)
                cur_peak[i] = (short) (last_peak[i] - 117.0);
                // The fall stops at the input level. At or below -138.5 dB, the bottom of the
                // scale, the meter jumps straight to the input. Example: from -100 toward -400,
                // the steps are -217, -334, then -400.
                if (cur_peak[i] < peak[i]
                        || peak[i] <= -1385
                        ) cur_peak[i] = peak[i];
            }
            last_rms[i] = cur_rms[i];
            // A falling or equal RMS uses the same fall, floor and snap as the peak.
            if (rms[i] <= last_rms[i]) {
                cur_rms[i] = (short) (last_rms[i] - 117.0);
                if (cur_rms[i] < rms[i]
                        || rms[i] <= -1385
                        ) cur_rms[i] = rms[i];
            } else if (last_rms[i] == -32768) { // No previous signal
                // With no earlier level there is nothing to rise from, so the meter takes the
                // input at once.
                cur_rms[i] = rms[i];
            } else {
                // Rise by at most 23.4 dB per update
                cur_rms[i] = (short) (last_rms[i] + 234.0);
                // Example: from -400 toward -100 the meter shows -166, then -100.
                if (cur_rms[i] > rms[i]) cur_rms[i] = rms[i];
            }
        }

        // postInvalidate can be called from any thread and schedules onDraw with the new values.
        postInvalidate();
    }
}
