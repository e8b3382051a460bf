/*
 * Draws a vertical decibel scale that marks -10 to -130 dB below a band reserved at the top. show
 * reads the height of the levelScroll view, derives the caption text size from it and sizes the
 * view to fit the widest label. hide collapses the view and invalidates the surrounding level
 * views. onDraw applies the stored size as layout params on the first draw, then paints the scale
 * with drawCaption. Both show and hide cast the context to Activity, so the view must live in an
 * Activity that has those view ids.
 */
package eu.torrivan.annalisaremote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class LevelCaption extends View {

    private Paint bgLightPaint;
    private Paint bgDarkPaint;
    private Paint bgDimPaint;
    private Paint borderPaint;
    private Paint linePaint;
    private Paint bgPaint;
    private Paint captionPaint;

    private float captionSize = 10;
    private float width;
    private float height;

    private boolean maximized;

    public LevelCaption(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LevelCaption(Context context, AttributeSet attrs, int theme) {
        super(context, attrs, theme);
        init();
    }

    /**
     * Draws the integer v centred in the span from x to x + width, at baseline y.
     */
    private void centerCH(Canvas c, int v, float width, float x, float y, Paint paint) {
        String str;
        str = Integer.toString(v);
        c.drawText(str, x + (width - paint.measureText(str)) / 2, y, paint);
    }

    /**
     * Formats a level given in tenths of a dB with one decimal, centred in x..x+width, and draws
     * -32768 as minus infinity. For -125, integer division gives -12 and 125 % 10 gives 5, so the
     * text is -12.5.
     */
    private void centerDB(Canvas c, short dB, float x, float width, float y, Paint paint) {
        String str;

        if (dB == -32768)
            str = "-\u221E"; //-infinity
        else if (dB == 0)
            str = "0";
        else
            str = (dB / 10) + "." + (-dB % 10);
        c.drawText(str, x + (width - paint.measureText(str)) / 2, y, paint);
    }

    /**
     * Uses the same formatting as centerDB, but the text ends at x + width so labels of different
     * lengths line up on the right.
     */
    private void rightDB(Canvas c, short dB, float x, float width, float y, Paint paint) {
        String str;

        if (dB == -32768)
            str = "-\u221E"; //-infinity
        else if (dB == 0)
            str = "0";
        else
            str = (dB / 10) + "." + (-dB % 10);
        c.drawText(str, x + width - paint.measureText(str), y, paint);
    }


    /**
     * Draws the dB scale from -10 to -130 dB in 10 dB steps below a reserved top band of three
     * caption heights. The range is split into 138.5 steps so the lowest mark at 130 stays inside
     * the box. With a height of 400 and a captionSize of 10, topSpace is 60, the range is 336,
     * step_y is about 2.43, and the -130 mark lands near y = 377.
     */
    private void drawCaption(final Canvas canvas) {
        float dot;
        int i;

        final int start_db = 10;
        final int stop_db = 130;

        float y_start;
        float step_y;
        float topSpace;
        float range;

        topSpace = (captionSize + 10) * 3;

        y_start = topSpace + 4;
        range = height - y_start;
        step_y = (float)(range / 138.5);
        canvas.drawRect(0, topSpace, width, y_start + range, borderPaint);
        canvas.drawRect(2, topSpace + 2, width - 1, topSpace + 2 + range, bgPaint);

        for (i=start_db; i<=stop_db; i+=10) {
            // i counts whole dB, so the -10 dB line sits 10 steps below the top of the box and
            // each further 10 dB adds 10 more steps.
            dot = step_y * i + topSpace + 2;
            canvas.drawLine(2, dot, width + 2, dot, linePaint);
            // The label value is passed in tenths of a dB, so i = 130 becomes -1300 and prints as
            // -130.0, the string show measures to set the width. The baseline sits 2 pixels above
            // the line.
            rightDB(canvas, (short)-(10*i), 0, width - 2, dot - 2, captionPaint);
        }
    }


    private void init() {
        this.borderPaint = new Paint();
        this.borderPaint.setColor(0xFF000000);
        this.linePaint = new Paint();
        this.linePaint.setColor(0xFFBBBBBB);
        this.bgPaint = new Paint();
        this.bgPaint.setStyle(Paint.Style.FILL);
        this.bgPaint.setColor(0xFF444444);
        this.bgLightPaint = new Paint();
        this.bgLightPaint.setStyle(Paint.Style.FILL);
        this.bgLightPaint.setColor(0xFF999999);
        this.bgDarkPaint = new Paint();
        this.bgDarkPaint.setStyle(Paint.Style.FILL);
        this.bgDarkPaint.setColor(0xFF777777);
        this.bgDimPaint = new Paint();
        this.bgDimPaint.setStyle(Paint.Style.FILL);
        this.bgDimPaint.setColor(0x44000000);

        this.captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.captionPaint.setColor(0xFFBBBBBB);
        // This text size holds only until show sets one derived from the view height.
        this.captionPaint.setTextSize(12);
    }


    private void setFullSize() {
        this.setLayoutParams(new LinearLayout.LayoutParams((int)width, (int)height));
    }


    public void hide() {
        // Besides hiding the view, this asks the level container, scroll view and dummy view to
        // redraw.
        this.setVisibility(View.GONE);
        ((Activity)this.getContext()).findViewById(R.id.levelsContainer).invalidate();
        ((Activity)this.getContext()).findViewById(R.id.levelScroll).invalidate();
        ((Activity)this.getContext()).findViewById(R.id.levelDummy).invalidate();
    }


    public void show(int viewHeight) {
        this.setVisibility(View.VISIBLE);

        HorizontalScrollView levelScroll;
        levelScroll = ((Activity)this.getContext()).findViewById(R.id.levelScroll);

        this.height = levelScroll.getHeight();
        this.captionSize = this.height / 40;

        this.captionPaint.setTextSize(captionSize);

        // Makes the view just wide enough for the longest label that drawCaption prints.
        this.width = captionPaint.measureText("-130.0");
        this.setLayoutParams(new LinearLayout.LayoutParams((int)this.width, (int)this.height));
        ((Activity)this.getContext()).findViewById(R.id.levelsContainer).invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Layout params are applied only on the first draw. maximized is never cleared in this
        // class, so later size changes go through show.
        if(!maximized) {
            setFullSize();
            maximized = true;
        }
        drawCaption(canvas);
    }
}
