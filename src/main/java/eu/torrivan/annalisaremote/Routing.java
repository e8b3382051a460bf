/*
 * Shows the audio routing of one port as an 8 by 8 grid of 64 channel cells, each labelled with
 * its channel number and the name of its routed source, coloured by the range the source number
 * falls in. The port comes from a styled attribute and adds 64 per port to every channel number.
 * The layout is designed at 695 by 423 units and scaled to the width of the routing container.
 * onDraw resizes the view when needed and draws the grid only once a size has been applied.
 * Tapping a cell opens a dialog with a source picker and a gain control for that channel, and
 * onConfigurationChanged reopens it with the layout for the new orientation.
 */
package eu.torrivan.annalisaremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class Routing extends View implements View.OnTouchListener {

    private int port;

    private RoutingSource rs;
    private GainControl gc;
    /**
     * Holds the channel count from the last draw. It starts at 0, so the first draw with a nonzero
     * count resizes the view.
     */
    private int lastChMax;
    /**
     * Cleared on a configuration change so that the next draw resizes to the container again.
     */
    private boolean fullSizeSet;
    /**
     * Kept so that a configuration change can check whether the dialog is showing and reopen it.
     */
    private AlertDialog sourceDialog;

    private final float borderWidth = 1;

    private final float cellHeight = 46;
    private final float cellhgap = 5;
    private final float cellvgap = 5;
    private final float cellWidth = 80;
    private final float fontSize = 10;

    /**
     * These are defaults until setSize runs; onTouch divides by width and height.
     */
    private float height = 1300;
    private final float marginH = 10;
    private final float marginV = 10;
    private float scale = 1f;
    private float width = 700;

    Paint borderPaint;
    Paint bgPaintBNC;
    Paint bgPaintSFP;
    Paint chPaintBNC;
    Paint chPaintSFP;
    Paint chPaintGen;
    Paint fontPaint;
    Paint whitePaint;

    public Routing(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Routing, 0, 0);

        try {
            // A missing attribute gives port 0. onDraw treats 0 as the BNC port and any other
            // value as SFP.
            this.port = a.getInteger(R.styleable.Routing_port, 0);
        } finally {
            a.recycle();
        }

        this.init();

        setOnTouchListener(this);
    }

    private void init() {

        this.borderPaint = new Paint();
        this.borderPaint.setColor(0xFF000000);

        this.bgPaintBNC = new Paint();
        this.bgPaintBNC.setStyle(Paint.Style.FILL);
        this.bgPaintBNC.setColor(0xFF107D02);
        this.bgPaintSFP = new Paint();
        this.bgPaintSFP.setColor(0xFFC74219);

        this.chPaintBNC = new Paint();
        this.chPaintBNC.setStyle(Paint.Style.FILL);
        this.chPaintBNC.setColor(0xFF16A703);
        this.chPaintSFP = new Paint();
        this.chPaintSFP.setColor(0xFFFF5420);
        this.chPaintGen = new Paint();
        this.chPaintGen.setStyle(Paint.Style.FILL);
        this.chPaintGen.setColor(0xFF16A7DA);

        this.fontPaint = new Paint();
        this.fontPaint.setStyle(Paint.Style.FILL);
        this.fontPaint.setColor(0xFF000000);

        this.whitePaint = new Paint();
        this.whitePaint.setStyle(Paint.Style.FILL);
        this.whitePaint.setColor(0xFFFFFFFF);
    }

    public void openSourceDialog(int ch) {
        Activity parent = (Activity)(this.getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        LayoutInflater inflater = parent.getLayoutInflater();

        View sourceDialogView;
        // Picks the landscape dialog layout when the display is wider than it is tall.
        if(this.getResources().getDisplayMetrics().widthPixels > this.getResources().getDisplayMetrics().heightPixels)
            sourceDialogView = inflater.inflate(R.layout.routing_source_landscape, null);
        else
            sourceDialogView = inflater.inflate(R.layout.routing_source_portrait, null);

        builder.setView(sourceDialogView);
        this.sourceDialog = builder.create();

        this.rs = sourceDialogView.findViewById(R.id.routing_source);
        this.rs.initDialog(this.sourceDialog, sourceDialogView);
        // AnnaLisa.annaLisa is read here without a null check, so it must be set before a cell is
        // tapped.
        this.rs.setRouting(AnnaLisa.annaLisa.config.getAudioRouting(ch), ch);

        this.gc = sourceDialogView.findViewById(R.id.gain_control);
        this.gc.setGain(ch, AnnaLisa.annaLisa.config.getGain(ch));

        this.sourceDialog.show();
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        float x, y;
        int ch;

        // a finger lifted outside the grid opens no channel
        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() < this.width
                && event.getY() >= 0 && event.getY() < this.height) {
            x = event.getX();
            y = event.getY();

            // The view is split into equal eighths each way, margins included. On port 1 with a
            // 695 by 423 view, a tap at (300, 100) gives row 1 and column 3, so the channel is 64
            // + 8 + 3 = 75.
            ch = this.port * 64;
            ch += (int)((y * 8) / this.height) * 8;
            ch += (int)((x * 8)  / this.width);
            this.openSourceDialog(ch);
        }
        // Returning true for every event keeps the gesture coming to this listener, so the
        // ACTION_UP that opens the dialog is delivered.
        return true;
    }

    private int getScrollWidth() {
        View routingContainer = ((Activity) this.getContext()).findViewById(R.id.routing_container);
        // Falls back to 400 pixels when the container is missing or is not a LinearLayout.
        if(routingContainer instanceof LinearLayout)
            return routingContainer.getWidth();
        else
            return 400;
    }

    private void setSize(float newWidth) {
        this.width = newWidth;
        // 695 by 423 is the grid in design units: a 10 margin, eight 80-wide cells with seven
        // 5-wide gaps, and a 10 margin across, with 46-high cells down. A width of 1390 gives
        // scale 2, a height of 846 and a font size of 20.
        this.scale = this.width / 695;
        this.height = 423 * this.scale;
        this.setLayoutParams(new LinearLayout.LayoutParams((int) this.width, (int) this.height));
        this.fontPaint.setTextSize(this.fontSize * this.scale);

    }

    private void setFullScreen() {
        this.setSize(this.getScrollWidth());
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Keeps the height in proportion to the width whenever the size changes.
        this.setSize(w);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.fullSizeSet = false;

        // The value returned by shutdown is used as the channel to reopen, so the dialog comes
        // back with the layout for the new orientation.
        if (this.sourceDialog != null && this.sourceDialog.isShowing())
            this.openSourceDialog(this.rs.shutdown());
    }



    private void centerStr(Canvas c, String str, float x, float width, float y, Paint paint) {
        c.drawText(str, x + (width - paint.measureText(str)) / 2, y, paint);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        float x, y;
        int ch_max;

        if (AnnaLisa.annaLisa != null) {
            if (this.port == 0)
                ch_max = AnnaLisa.annaLisa.bnc_ch_max;
            else
                ch_max = AnnaLisa.annaLisa.sfp_ch_max;

            // Sample-rate code 1 halves the channel count, but only when sfp_ch_max is at least
            // 56. Code 2 quarters it and code 3 divides it by eight; other codes leave it
            // unchanged. For example, 64 channels with code 2 become 16. The result only serves to
            // notice a change, since the grid always draws 64 cells.
            switch (AnnaLisa.annaLisa.config.getFS()) {
                case 1:
                    if (AnnaLisa.annaLisa.sfp_ch_max >= 56)
                        ch_max = ch_max / 2;
                    break;
                case 2:
                    ch_max = ch_max / 4;
                    break;
                case 3:
                    ch_max = ch_max / 8;
                    break;
            }
        } else {
            ch_max = 64;
        }

        if (this.lastChMax != ch_max) {
            this.lastChMax = ch_max;
            // A draw that resizes the view paints nothing. The grid is painted on a later draw,
            // once fullSizeSet is true.
            this.setFullScreen();
            this.fullSizeSet = true;
        } else {
            if (!this.fullSizeSet) {
                this.setFullScreen();
                this.fullSizeSet = true;
            } else if (AnnaLisa.annaLisa != null) {  // without a device there are no sources to draw
                Paint bgPaint;

                if (this.port == 0)
                    bgPaint = this.bgPaintBNC;
                else
                    bgPaint = this.bgPaintSFP;

                x = 0;
                y = 0;

                for (int ch = 0; ch < 64; ch++) {
                    float pos_x = x + marginH;
                    float pos_y = y + marginV;

                    // Positions are in design units multiplied by scale. The border fills the
                    // whole cell and the fill is inset by borderWidth pixels, which does not
                    // scale.
                    canvas.drawRect(this.scale * pos_x, this.scale * pos_y, this.scale * (pos_x + cellWidth), this.scale * (pos_y + cellHeight), this.borderPaint);
                    canvas.drawRect(this.scale * pos_x + this.borderWidth, this.scale * pos_y + this.borderWidth,
                            this.scale * (pos_x + cellWidth) - this.borderWidth, this.scale * (pos_y + cellHeight) - this.borderWidth, bgPaint);

                    String chNum = "CH " + (ch + 1);
                    // The channel label baseline sits 15 units below the top of the cell.
                    float lastTextY = pos_y + marginV + cellvgap;

                    this.centerStr(canvas, chNum, scale * pos_x, this.scale * cellWidth, this.scale * lastTextY, this.fontPaint);

                    // inner box showing the routed source
                    float src_x = pos_x + 4;
                    // The source box starts 23 units down and is inset 4 units from the other cell
                    // edges.
                    float src_y = pos_y + 23;
                    float src_right = pos_x + this.cellWidth - 4;
                    float src_bottom = pos_y + this.cellHeight - 4;

                    canvas.drawRect(src_x * this.scale, src_y * this.scale, src_right * this.scale, src_bottom * this.scale, this.borderPaint);

                    // Routing is read by absolute channel, port * 64 + ch, the same numbering that
                    // onTouch uses.
                    final int chSrc = AnnaLisa.annaLisa.config.getAudioRouting(this.port * 64 + ch);
                    final String srcname = Util.getSourceName(chSrc);

                    Paint chPaint;

                    // Below 64 uses the BNC colour, 64 to 127 the SFP colour, 128, 129 and 255
                    // white, and any other value the general colour.
                    if (chSrc < 64) {
                        chPaint = this.chPaintBNC;
                    } else {
                        if (chSrc < 128) {
                            chPaint = this.chPaintSFP;
                        } else {
                            if (chSrc < 130) {
                                chPaint = this.whitePaint;
                            } else if (chSrc == 255) {
                                chPaint = this.whitePaint;
                            } else {
                                chPaint = this.chPaintGen;
                            }
                        }
                    }


                    canvas.drawRect(src_x * this.scale + this.borderWidth, src_y * this.scale + this.borderWidth, src_right * this.scale - this.borderWidth, src_bottom * this.scale - this.borderWidth, chPaint);

                    centerStr(canvas, srcname, this.scale * pos_x, this.scale * this.cellWidth, this.scale * (src_y + this.fontSize + this.cellvgap), this.fontPaint);

                    // After the eighth cell of a row, x goes back to the left and y moves down one
                    // cell plus a gap, 51 units. Otherwise x moves right 85 units.
                    if (ch % 8 == 7) {
                        x = 0;
                        y += cellHeight + cellvgap;
                    } else {
                        x += cellWidth + this.cellhgap;
                    }
                }
            }
        }
    }

    public void update() {
        this.postInvalidate();
        // rs is set by the first openSourceDialog, so before any dialog has been opened only the
        // grid is redrawn.
        if(this.rs != null)
            this.rs.update();
    }
}
