/*
 * Draws a gain readout for one channel with step buttons, and turns taps on those buttons into new
 * gain values sent through the shared AnnaLisa config. Gain is held in dB, with negative infinity
 * meaning mute, while touch handling works in tenths of a dB. onSizeChanged works out a scale and
 * a centering offset from the fixed layout units, and onDraw paints with them and rebuilds
 * gainButtons as the list of hit rectangles. onTouch then tests each ACTION_UP against that list.
 * The landscape layout stacks the buttons above and below the readout, while portrait puts all
 * seven cells in one row.
 */
package eu.torrivan.annalisaremote;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Objects;

public class GainControl extends View implements View.OnTouchListener {
    /**
     * Limits in dB. onTouch compares them times ten against gains in tenths, and anything below
     * -70 dB becomes mute.
     */
    static final float MIN_GAIN = -70f;
    static final float MAX_GAIN = 6f;
    /**
     * Hit ids for SourceRectangle. The number in each plus or minus name is the step in tenths of
     * a dB, so ID_P100 adds 10 dB and ID_M1 subtracts 0.1 dB, while ID_GAIN is the readout itself.
     */
    static final int ID_P100 = 1;
    static final int ID_P10 = 2;
    static final int ID_P1 = 3;
    static final int ID_GAIN = 4;
    static final int ID_M100 = 5;
    static final int ID_M10 = 6;
    static final int ID_M1 = 7;
    /**
     * Layout sizes are in unscaled units that drawing multiplies by scale before adding the
     * offsets; borderwidth is added in raw pixels.
     */
    private final float buttonHeight = 50;
    private final float buttonWidth = 40;
    private final float gainHeight = 50;
    private boolean landscape = true;
    private final float marginH = 10;
    private final float marginV = 5;
    private final float gainWidth = 140;
    private final float fontsize = 45;
    private final float borderwidth = 1;
    private float width;
    private float height;
    Paint borderPaint;
    Paint buttonBgPaint;
    Paint gainBgPaint;
    Paint whitePaint;
    Paint blackPaint;
    Paint redPaint;
    Paint fontPaint;
    Paint chPaintMuteBg;
    Paint chPaintNegativeBg;
    Paint chPaintUnityBg;
    Paint chPaintPositiveBg;
    Paint chPaintMuteFg;
    Paint chPaintNegativeFg;
    Paint chPaintUnityFg;
    Paint chPaintPositiveFg;
    Paint buttonArrowPaint;
    Paint buttonDisabledPaint;
    /**
     * The offsets center the landscape layout along whichever axis has spare room, and they stay
     * zero in portrait.
     */
    private float offsetY;
    private float offsetX;
    private int channel;
    private int port;
    private float scale = 1f;
    /**
     * Hit rectangles in view pixels, filled during onDraw in drawing order; onTouch acts on the
     * first one that reports a hit.
     */
    private ArrayList<SourceRectangle> gainButtons = new ArrayList<>(4 * 4 * 4);
    /**
     * In dB, NEGATIVE_INFINITY when muted.
     */
    private double gain;
    private boolean fullSizeSet;

    public GainControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoutingSource, 0, 0);
        try {
            // Only the exact value "portrait" selects the one-row layout; a missing attribute
            // gives null and so landscape.
            landscape = !Objects.equals(a.getString(R.styleable.RoutingSource_orientation), "portrait");
        } finally {
            a.recycle();
        }

        init();
        setOnTouchListener(this);
    }

    private void init() {
        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Style.STROKE);

        buttonBgPaint = new Paint();
        buttonBgPaint.setStyle(Paint.Style.FILL);
        buttonBgPaint.setColor(0xff999999);

        buttonDisabledPaint = new Paint();
        buttonDisabledPaint.setStyle(Paint.Style.FILL);
        buttonDisabledPaint.setColor(0x66999999);

        buttonArrowPaint = new Paint();
        buttonArrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        buttonArrowPaint.setColor(0xff333333);
        buttonArrowPaint.setAntiAlias(true);

        gainBgPaint = new Paint();
        gainBgPaint.setStyle(Paint.Style.FILL);
        gainBgPaint.setColor(0xffffffff);

        fontPaint = new Paint();
        fontPaint.setStyle(Paint.Style.FILL);
        fontPaint.setColor(0xff000000);
        fontPaint.setAntiAlias(true);

        // Colors
        chPaintMuteBg = new Paint();
        chPaintMuteBg.setStyle(Style.FILL);
        chPaintMuteBg.setColor(0xff000000);
        chPaintNegativeBg = new Paint();
        chPaintNegativeBg.setStyle(Style.FILL);
        chPaintNegativeBg.setColor(0xff3ea61f);
        chPaintUnityBg = new Paint();
        chPaintUnityBg.setStyle(Style.FILL);
        chPaintUnityBg.setColor(0xffffffff);
        chPaintPositiveBg = new Paint();
        chPaintPositiveBg.setStyle(Style.FILL);
        chPaintPositiveBg.setColor(0xffe1d73f);

        whitePaint = new Paint();
        whitePaint.setStyle(Style.FILL);
        whitePaint.setColor(0xffffffff);
        blackPaint = new Paint();
        blackPaint.setStyle(Style.FILL);
        blackPaint.setColor(0xff000000);
        redPaint = new Paint();
        redPaint.setStyle(Style.FILL);
        redPaint.setColor(0xffff0000);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true for ACTION_DOWN and moves consumes the gesture, so the ACTION_UP that
        // does the work is delivered here.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }

        // When muted, Math.round of negative infinity gives Long.MIN_VALUE, so mGain is huge and
        // negative. The +10 and +1 dB buttons jump straight to -70 dB. The 0.1 dB and minus
        // buttons give a value still equal to mGain, because a step of 100 is below double
        // precision there, so the press is ignored.
        double newGain, mGain = Math.round(gain * 10);
        int buttonId;
        for (SourceRectangle b : gainButtons) {
            if ((buttonId = b.isSource(event.getX(), event.getY())) != -1) {
                switch (buttonId) {
                    case ID_P100:
                        newGain = gain == Double.NEGATIVE_INFINITY ? MIN_GAIN * 10 : (mGain + 100);
                        break;
                    case ID_P10:
                        newGain = gain == Double.NEGATIVE_INFINITY ? MIN_GAIN * 10 : (mGain + 10);
                        break;
                    case ID_P1:
                        // 0.1 dB steps are only available above -40 dB
                        newGain = mGain > -400 ? (mGain + 1) : mGain;
                        break;
                    case ID_M100:
                        newGain = (mGain - 100);
                        break;
                    case ID_M10:
                        newGain = (mGain - 10);
                        break;
                    case ID_M1:
                        newGain = mGain > -400 ? (mGain - 1) : mGain;
                        break;
                    case ID_GAIN:
                        // toggles between mute and unity gain
                        newGain = gain == Double.NEGATIVE_INFINITY ? 0 : Double.NEGATIVE_INFINITY;
                        break;
                    default:
                        continue;
                }
            } else {
                continue;
            }

            // A 0.1 dB button at or below -40 dB leaves the gain as it is, even at -70 dB.
            if (newGain == mGain) {
                return true;
            }
            // Example: at +5.5 dB (55), pressing +10 dB gives 155, which is clamped to 60. At -65
            // dB (-650), pressing -10 dB gives -750, which becomes mute rather than -70 dB.
            if (newGain > MAX_GAIN * 10) {
                newGain = MAX_GAIN * 10;
            } else if (newGain < MIN_GAIN * 10) {
                newGain = Double.NEGATIVE_INFINITY;
            }

            // After clamping, the value can equal the current one; at +6 dB, for example, any plus
            // button lands back on 60, so nothing is sent.
            if (newGain != mGain) {
                // The local gain field is not written here; the readout changes only when setGain
                // is called with the new value.
                AnnaLisa.annaLisa.config.setGain(channel, newGain / 10);
                AnnaLisa.annaLisa.config.sendChanges();
            }
            return true;
        }

        // A release outside every rectangle, or before the first onDraw has filled the list,
        // changes nothing.
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Portrait keeps the given width and forces the height so the 440 by 50 unit row keeps its
        // aspect ratio; 880 px wide gives 100 px high.
        if (!landscape) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    (int) Math.round(MeasureSpec.getSize(widthMeasureSpec) / (6 * buttonWidth + 6 * marginH + gainWidth) * (buttonHeight)),
                    MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        if (landscape) {
            // The landscape grid is three buttons plus two margins wide (140 units) and button,
            // readout and button plus two margins high (160 units).
            float scaleNom = buttonWidth + marginH + buttonWidth + marginH + buttonWidth;
            float scaleDen = buttonHeight + marginV + gainHeight + marginV + buttonHeight;
            float scaleX = width / scaleNom;
            float scaleY = height / scaleDen;

            // The smaller axis scale wins and the other axis is centered. For 280 by 400 px,
            // scaleX is 2 and scaleY is 2.5, so scale is 2 and offsetY is (0.5 * 160) / 2 = 40.
            if (scaleX > scaleY) {
                scale = scaleY;
                offsetY = 0;
                offsetX = ((scaleX - scaleY) * scaleNom) / 2;
            } else {
                scale = scaleX;
                offsetX = 0;
                offsetY = ((scaleY - scaleX) * scaleDen) / 2;
            }
        } else {
            // The portrait width is six buttons, six margins and the readout, 440 units, so 880 px
            // gives scale 2.
            scale = width / (6 * buttonWidth + 6 * marginH + gainWidth);
            offsetY = offsetX = 0;
        }
        // These three paints draw the readout text, so its font follows the scale.
        whitePaint.setTextSize(fontsize * scale);
        blackPaint.setTextSize(fontsize * scale);
        redPaint.setTextSize(fontsize * scale);
    }

    private void resize() {
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams((int) width, (int) height);
        setLayoutParams(params);
        invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fullSizeSet = false;
    }

    private static void centerStr(Canvas canvas, String text, float startx, float width, float y_baseline, Paint paint) {
        float textWidth = paint.measureText(text);
        float offset = (width - textWidth) / 2;
        canvas.drawText(text, startx + offset, y_baseline, paint);
    }

    private static void rightCaption(Canvas c,
                                     String text,
                                     float x_right,
                                     float baseline,
                                     Paint p) {
        Rect textBounds = new Rect();
        p.getTextBounds(text, 0, text.length(), textBounds);
        // Right-aligns by starting the text its measured width to the left of x_right.
        c.drawText(text, x_right - p.measureText(text), baseline, p);
    }

    private void drawButton(Canvas canvas, float x, float y, boolean up, boolean active, int id) {
        float w = buttonWidth;
        float h = buttonHeight;
        // The outline is drawn first, then the fill inset by borderwidth pixels so the outline
        // shows around it.
        canvas.drawRect(offsetX + scale * x, offsetY + scale * y, offsetX + scale * (x + w), offsetY + scale * (y + h), borderPaint);
        canvas.drawRect(offsetX + scale * x + borderwidth, offsetY + scale * y + borderwidth, offsetX + scale * (x + w) - borderwidth, offsetY + scale * (y + h) - borderwidth, buttonBgPaint);
        Path path = new Path();
        // The arrow is a triangle inset 5 pixels from the sides and top and 10 from the bottom of
        // the fill area, and these insets are not scaled. Up puts the apex at the top, down puts
        // it at the bottom.
        if (up) {
            path.moveTo(offsetX + scale * x + borderwidth + scale * w / 2, offsetY + scale * y + borderwidth + 5);
            path.lineTo(offsetX + scale * x + borderwidth + scale * w - 5, offsetY + scale * y + borderwidth + scale * h - 10);
            path.lineTo(offsetX + scale * x + borderwidth + 5, offsetY + scale * y + borderwidth + scale * h - 10);
            path.lineTo(offsetX + scale * x + borderwidth + scale * w / 2, offsetY + scale * y + borderwidth + 5);
        } else {
            path.moveTo(offsetX + scale * x + borderwidth + scale * w / 2, offsetY + scale * y + borderwidth + scale * h - 10);
            path.lineTo(offsetX + scale * x + borderwidth + scale * w - 5, offsetY + scale * y + borderwidth + 5);
            path.lineTo(offsetX + scale * x + borderwidth + 5, offsetY + scale * y + borderwidth + 5);
            path.lineTo(offsetX + scale * x + borderwidth + scale * w / 2, offsetY + scale * y + borderwidth + scale * h - 10);
        }
        path.close();

        canvas.drawPath(path, buttonArrowPaint);

        // Inactive buttons get a translucent grey layer over the arrow but are still registered
        // below, so taps on them still reach onTouch.
        if (!active) {
            canvas.drawRect(offsetX + scale * x + borderwidth, offsetY + scale * y + borderwidth, offsetX + scale * (x + w) - borderwidth, offsetY + scale * (y + h) - borderwidth, buttonDisabledPaint);
        }
        gainButtons.add(new SourceRectangle(scale * x + offsetX, scale * y + offsetY, scale * w, scale * h, id));
    }

    private void drawGain(Canvas c, float x, float y, float w, float h) {
        Paint bP, fP;

        // Mute is tested first because negative infinity would otherwise match the gain < 0
        // branch.
        if (gain == Double.NEGATIVE_INFINITY) {
            bP = chPaintMuteBg;
            fP = whitePaint;
        } else if (gain < 0) {
            bP = chPaintNegativeBg;
            fP = whitePaint;
        } else if (gain == 0) {
            bP = chPaintUnityBg;
            fP = blackPaint;
        } else {
            bP = chPaintPositiveBg;
            fP = redPaint;
        }

        c.drawRect(offsetX + scale * x, offsetY + scale * y, offsetX + scale * (x + w), offsetY + scale * (y + h), bP);
        c.drawRect(offsetX + scale * x, offsetY + scale * y, offsetX + scale * (x + w), offsetY + scale * (y + h), borderPaint);

        // The text ends 10 units inside the right edge, with its baseline fontsize - 5 = 40 units
        // below the top, both shifted by one pixel.
        rightCaption(c, Util.gainToString(gain), offsetX + 1 + scale * ((x + w) - 10), offsetY + 1 + scale * (y + fontsize - 5), fP);
        gainButtons.add(new SourceRectangle(offsetX + scale * x, offsetY + scale * y, scale * w, scale * h, ID_GAIN));
    }

    @Override
    public void onDraw(Canvas c) {
        // A fresh list each frame keeps the hit areas in step with the current scale and offsets;
        // otherwise rectangles from earlier draws would pile up.
        gainButtons = new ArrayList<>(4 * 4 * 4);
        if (landscape) {
            drawButton(c, 0, 0, true, true, ID_P100);
            drawButton(c, 50, 0, true, true, ID_P10);
            // The 0.1 dB buttons are drawn enabled only above -40 dB, where onTouch accepts them.
            // Mute fails both tests, so they are greyed out.
            drawButton(c, 100, 0, true, gain > -40, ID_P1);
            drawGain(c, 0, 55, 140, 50);
            drawButton(c, 0, 110, false, true, ID_M100);
            drawButton(c, 50, 110, false, true, ID_M10);
            drawButton(c, 100, 110, false, Math.round(gain * 10) > -400, ID_M1);
        } else {
            drawButton(c, 0, 0, true, true, ID_P100);
            drawButton(c, 50, 0, true, true, ID_P10);
            drawButton(c, 100, 0, true, gain > -40, ID_P1);
            // Portrait x positions: three buttons at 0, 50 and 100, the readout from 150 to 290,
            // then the minus buttons at 300, 350 and 400, ending at 440. The minus buttons run in
            // reverse order, so -0.1 dB sits next to the readout.
            drawGain(c, 50 + 50 + 50, 0, 140, 50);
            drawButton(c, 50 + 50 + 50 + 140 + 10, 0, false, Math.round(gain * 10) > -400, ID_M1);
            drawButton(c, 50 + 50 + 50 + 140 + 10 + 50, 0, false, true, ID_M10);
            drawButton(c, 50 + 50 + 50 + 140 + 10 + 50 + 50, 0, false, true, ID_M100);
        }
    }

    /**
     * postInvalidate queues a redraw and may be called off the UI thread; channel is the value
     * onTouch later passes to config.setGain.
     */
    public void setGain(int channel, double gain) {
        this.channel = channel;
        this.gain = gain;
        postInvalidate();
    }

    public double getGain() {
        return gain;
    }
}
