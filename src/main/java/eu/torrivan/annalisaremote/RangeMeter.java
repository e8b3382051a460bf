/*
 * Draws a horizontal range meter: a green bar with optional red and yellow zones at each end,
 * ticks coloured by zone, and a downward triangle at the current value. The range, tick spacing
 * and zone limits come from styled XML attributes read in the constructor. onSizeChanged derives
 * bar and tick sizes from the view size, and onDraw maps values to x positions inside a 5-pixel
 * margin on each side. setValue clamps a value to the range and setLimits replaces the zones, and
 * both request a redraw only when something changed.
 */
package eu.torrivan.annalisaremote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class RangeMeter extends View {
    private Paint greenPaint;
    private Paint redPaint;
    private Paint yellowPaint;
    private Paint scalePaint;
    private Paint markerPaint;

    private float width, height;

    private final float minVal;
    private final float maxVal;
    private float currentVal;
    private final float scaleTick;

    private float lowerRed;
    private float lowerYellow;
    private float upperYellow;
    private float upperRed;

    float barHeight;
    float tickHeight;
    float tickWidth;

    public RangeMeter(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RangeMeter, 0, 0);

        try {
            // A missing attribute gives 0. If maxVal equals minVal, or scaleTick is 0, the
            // divisions in onSizeChanged and onDraw go wrong.
            this.minVal = a.getInteger(R.styleable.RangeMeter_minVal, 0);
            this.maxVal = a.getInteger(R.styleable.RangeMeter_maxVal, 0);
            this.scaleTick = a.getInteger(R.styleable.RangeMeter_scaleTick, 0);

            this.lowerRed = a.getInteger(R.styleable.RangeMeter_lowerRed, 0);
            this.lowerYellow = a.getInteger(R.styleable.RangeMeter_lowerYellow, 0);
            this.upperYellow = a.getInteger(R.styleable.RangeMeter_upperYellow, 0);
            this.upperRed = a.getInteger(R.styleable.RangeMeter_upperRed, 0);
        } finally {
            a.recycle();
        }
        init();
    }

    private void init() {
        this.scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.scalePaint.setColor(0xFF000000);

        this.redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.redPaint.setColor(0xFFFF0000);

        this.yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.yellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.yellowPaint.setColor(0xFFFFFF00);

        this.greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.greenPaint.setColor(0xFF00CC00);

        this.markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.markerPaint.setColor(0xFF000000);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;

        // h is an int, so this is integer division: a height of 95 gives a bar 9 pixels high.
        this.barHeight = h / 10;
        this.tickHeight = this.barHeight * 3;
        // Each tick is one tenth of the tick spacing. A width of 500, range 0..100 and scaleTick
        // 10 give 10 intervals of 50 pixels, so ticks are 5 pixels wide.
        this.tickWidth = (this.width / ((this.maxVal - this.minVal) / this.scaleTick)) / 10;
        if(this.tickWidth < 1)
            this.tickWidth = 1;

        // The first sizing passes oldw = 0 and requests no redraw here; only later resizes do.
        if(oldw != 0)
            invalidate();
    }


    @Override
    public void onDraw(final Canvas canvas) {
        // marker size scales with the view height, at least 1
        float markerScale = this.height / 40;
        if(markerScale < 1)
            markerScale = 1;

        super.onDraw(canvas);
        // This is pixels per unit across the inner width: a width of 510 with range 0..100 gives 5
        // pixels per unit.
        float x_delta = (this.width - 10) / (this.maxVal - this.minVal);

        float v;
        Paint marking;

        marking = this.greenPaint;
        canvas.drawRect(5, this.height - this.barHeight, this.width - 5, this.height, marking);

        // Zone limits are offsets from the left end in range units, the same units as v in the
        // tick loop, and a limit of 0 leaves its band out. Upper red is drawn after upper yellow,
        // so it covers it from upperRed to the right end.
        if(this.lowerRed > 0)
            canvas.drawRect(5, this.height - this.barHeight, 5 + this.lowerRed * x_delta, this.height, this.redPaint);
        if(this.lowerYellow > 0)
            canvas.drawRect(5 + this.lowerRed * x_delta, this.height - this.barHeight, 5 + this.lowerYellow * x_delta, this.height, this.yellowPaint);

        if(this.upperYellow > 0)
            canvas.drawRect(5 + this.upperYellow * x_delta, this.height - this.barHeight, this.width - 5, this.height, this.yellowPaint);
        if(this.upperRed > 0)
            canvas.drawRect(5 + this.upperRed * x_delta, this.height - this.barHeight, this.width - 5, this.height, this.redPaint);

        for(v = 0; v <= this.maxVal - this.minVal; v += this.scaleTick) {
            // With limits 10, 20, 80, 90 on range 0..100 in steps of 10, ticks 0 and 100 are red,
            // 10 and 90 yellow, and 20 to 80 green.
            if(v >= this.lowerRed  && v <= this.upperRed) {
                if(v >= this.lowerYellow  && v <= this.upperYellow) {
                    marking = this.greenPaint;
                } else {
                    marking = this.yellowPaint;
                }
            } else {
                marking = this.redPaint;
            }

            // A tick whose centre would fall past the right inner edge is drawn centred on that
            // edge instead.
            if((5 + v * x_delta) > this.width - 5) {
                canvas.drawRect(this.width - 5 - this.tickWidth / 2, this.height - this.tickHeight,
                                 this.width - 5 + this.tickWidth / 2, this.height, marking);
            } else {
                canvas.drawRect(5 + v * x_delta - this.tickWidth / 2, this.height - this.tickHeight,
                                 5 + v * x_delta + this.tickWidth / 2, this.height, marking);
            }
        }

        Path markerPath = new Path();
        markerPath.setFillType(Path.FillType.EVEN_ODD);
        // The tip points down at the value, 10 marker units above the bottom, and the base spans
        // 10 units along the top edge. A height of 400 gives markerScale 10, so the tip sits at y
        // = 300 and the base is 100 pixels wide.
        markerPath.moveTo(5 + this.currentVal * x_delta, this.height - 10 * markerScale);
        markerPath.lineTo(5 + this.currentVal * x_delta + 5 * markerScale, 0);
        markerPath.lineTo(5 + this.currentVal * x_delta - 5 * markerScale, 0);
        markerPath.lineTo(5 + this.currentVal * x_delta, this.height - 10 * markerScale);
        markerPath.close();

        canvas.drawPath(markerPath, this.markerPaint);
    }

    public void setValue(float v) {
        // Values outside the range are pinned to minVal or maxVal before they are stored.
        if(v < this.minVal) {
            v = this.minVal;
        }
        if(v > this.maxVal)
            v = this.maxVal;

        if(v != this.currentVal) {
            this.currentVal = v;

            // postInvalidate queues the redraw, so this may be called from a thread other than the
            // UI thread.
            this.postInvalidate();
        }
    }

    public void setLimits(float lRed, float lYellow, float hYellow, float hRed) {
        if(this.lowerRed != lRed  ||
           this.lowerYellow != lYellow ||
           this.upperYellow != hYellow ||
           this.upperRed != hRed) {

            this.lowerRed = lRed;
            this.lowerYellow = lYellow;
            this.upperYellow = hYellow;
            this.upperRed = hRed;

        this.postInvalidate();
        }
    }
}
