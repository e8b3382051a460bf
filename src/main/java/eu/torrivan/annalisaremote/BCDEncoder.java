/*
 * Shows a number as a row of digit cells with an optional decimal point, and lets the user step
 * each digit up or down by tapping the upper or lower half of its cell. Layout attributes fix the
 * digit counts, start value and ceiling. onMeasure derives the height from the width, and
 * onSizeChanged stores the size and computes the cell metrics that both onDraw and onTouchEvent
 * rely on. Each touch-down clamps the value to the range zero to maxValue, redraws, and notifies
 * the listener if one is set.
 */
package eu.torrivan.annalisaremote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BCDEncoder extends View {

    private Paint bgPaint = new Paint();
    private Paint digitPaint;

    private double value;
    private double maxValue;

    private float width;
    private float height;
    /**
     * Cell width, set by recalculate and shared by drawing and hit testing.
     */
    private float digitWidth;
    private float digitHeight;
    private float baseLine;
    private final int integerDigits;
    private final int fractionalDigits;
    private BCDEncoderListener listener;

    public BCDEncoder(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BCDEncoder,
                0, 0);

        // Defaults are no digits, value 0 and ceiling 1000; the array is recycled even if reading
        // fails.
        try {
            integerDigits = a.getInteger(R.styleable.BCDEncoder_integerDigits, 0);
            fractionalDigits = a.getInteger(R.styleable.BCDEncoder_fractionalDigits, 0);
            value = a.getFloat(R.styleable.BCDEncoder_value, 0);
            maxValue = a.getFloat(R.styleable.BCDEncoder_maxValue, 1000);
        } finally {
            a.recycle();
        }

        init();
    }

    public void setBCDEncoderListener(BCDEncoderListener l) {
        listener = l;
    }

    private void init() {
        digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        digitPaint.setStyle(Paint.Style.STROKE);
        digitPaint.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        double ratio = integerDigits;
        if(fractionalDigits > 0) ratio += fractionalDigits + 0.5; // leave some room for the . separator
        // Example: 3 integer and 2 fractional digits give ratio 5.5, so a width of 550 yields
        // 100-wide cells and a height of 200.
        int h = (int)Math.round(w / ratio * 2); // 2:1 digit ratio : width x 2 = height
        setMeasuredDimension(w, h);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        recalculate();
    }

    private void recalculate() {
        // The digit text fills half the view height; with the example above each cell is 550 / 5.5
        // = 100 wide.
        digitHeight = height / 2;
        if(fractionalDigits > 0) digitWidth = width / (integerDigits + fractionalDigits + 0.5f);
        else digitWidth = width / (integerDigits + fractionalDigits);
        digitPaint.setTextSize(digitHeight);
        baseLine = digitHeight + (digitPaint.getFontMetrics().bottom - digitPaint.getFontMetrics().top) / 2;
    }

    /**
     * Centering uses the bounds of the first character only, which covers the single-character
     * strings drawn here.
     */
    private void centerString(Canvas c, String s, float x, float y, float w, float h, Paint p) {
        Rect b = new Rect();
        p.getTextBounds(s, 0, 1, b);
        c.drawText(s, x + (w - b.width()) / 2, y + h / 2 + b.height() / 2, p);
    }

    private void drawDigit(Canvas c, float x, String d) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xFF333333);
        c.drawRect(x, 0, x + digitWidth, height, p);
        centerString(c, d, x, digitHeight / 2, digitWidth, digitHeight, digitPaint);
    }

    private void drawDot(Canvas c, float x) {
        centerString(c, ".", integerDigits * digitWidth, digitHeight / 2, digitWidth / 2, digitHeight, digitPaint);
    }

    @Override
    public void onDraw(Canvas canvas) {

        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPaint.setColor(0xFF000000);
        canvas.drawRect(0, 0, width, height, bgPaint);

        // Digits are taken least significant first and placed right to left, so 42.75 with 3
        // integer digits draws 0, 4, 2 and higher digits are dropped.
        int n = (int)Math.floor(value);
        for(int i = 1; i <= integerDigits; i++) {
            float l = (integerDigits - i) * digitWidth;
            String c = Integer.toString(n % 10);
            drawDigit(canvas, l, c);
            n /= 10;
        }
        if(fractionalDigits > 0) {
            drawDot(canvas, integerDigits * digitWidth);
            // For 42.75 with 2 fractional digits, n is 4275; the loop draws 5 at offset 4.5 cells
            // and 7 at 3.5, leaving the integer digits unused.
            n = (int)Math.floor(value * Math.pow(10, fractionalDigits));
            for(int i = 1; i <= fractionalDigits; i++) {
                drawDigit(canvas, (integerDigits + 0.5f + fractionalDigits - i) * digitWidth, Integer.toString(n % 10));
                n /= 10;
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // f is the step of the cell being tested: 1 for the rightmost integer cell, multiplied by
        // 10 for each cell further left.
        int f = 1;
        if(e.getAction() == MotionEvent.ACTION_DOWN) {
            for(int i = 0; i < integerDigits; i++) {
                if(e.getX() >= (integerDigits - i) * digitWidth || e.getX() < (integerDigits - i - 1) * digitWidth) { // next or previous digit
                    f *= 10;
                    continue;
                }
                if(e.getY() < digitHeight) { // upper half
                    value += f;
                }
                else {
                    // A step larger than the value is ignored, so integer taps never go below
                    // zero.
                    if(f <= value) value -= f;
                }
            }
            // Fractional cells start half a cell after the integer cells; the first steps by 0.1
            // and each next by a tenth of that.
            double ff = 0.1;
            for(int i = 0; i < fractionalDigits; i++) {
                if(e.getX() >= (integerDigits + 0.5f + i + 1) * digitWidth || e.getX() < (integerDigits + 0.5f + i) * digitWidth) { // next or previous digit
                    ff /= 10;
                    continue;
                }
                if(e.getY() < digitHeight) { // upper half
                    value += ff;
                }
                else {
                    value -= ff;
                }
            }
            // Only the shown digits are kept, so that repeated steps of 0.1 gather no binary error.
            double scale = Math.pow(10, fractionalDigits);
            value = Math.floor(value * scale + 1e-6) / scale;

            // Clamping comes after rounding so the bounds themselves are exact.
            if(value < 0) value = 0;
            if(value > maxValue) value = maxValue;

            invalidate();
            if(listener != null) listener.bcdValueChanged(this, value);
        }
        // Every event is consumed, though only touch-down changes the value.
        return true;
    }

    /**
     * Stores the value without clamping and without notifying the listener.
     */
    public void setValue(double v) {
        value = v;
        invalidate();
    }

    /**
     * The current value is left as is; the new ceiling applies from the next tap.
     */
    public void setMaxValue(double m) {
        maxValue = m;
        invalidate();
    }

    public double getValue() {
        return value;
    }

}
