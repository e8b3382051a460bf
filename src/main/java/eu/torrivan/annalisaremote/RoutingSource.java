/*
 * Draws a grid of audio routing sources for one destination channel and lets a tap pick, clear or
 * configure the source routed to it. onDraw lays out cells in a fixed 695-unit-wide coordinate
 * space scaled to the view width, and drawCell records each cell's scaled bounds as a
 * SourceRectangle that onTouch then hit-tests. Routing, gain and generator frequencies are read
 * from and written to AnnaLisa.annaLisa.config, with sendChanges after each write. initDialog must
 * run before the title, gain or dialog-button code is used, because it supplies the TextView,
 * GainControl, dialog and checkbox those paths touch. The destination index dest is shared state:
 * onClick steps it, and setRouting sets it from outside.
 */
package eu.torrivan.annalisaremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.ListIterator;

public class RoutingSource extends View implements View.OnTouchListener, View.OnClickListener,
		View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, BCDEncoderListener {
	static final String LOGTAG = "RoutingSource";
	/**
	 * Tap tolerance in layout units; setSize multiplies it by scale into touchDelta, so a view
	 * 1390 pixels wide (scale 2) allows 20 pixels of finger movement.
	 */
	static final int TOUCHDELTA = 10;
	Paint borderPaint;
	Paint bgPaintBNC, bgPaintSFP, chPaintBNC, chPaintSFP, chPaintGen, genConfigurePaint, fontPaint,
			fontPaintBold, whitePaint, selectPaint;
	private final float borderWidth = 1;
	private final float cellHeight = 40;
	private final float cellhgap = 5;
	private final float cellvgap = 5;
	private final float cellWidth = 80;
	/**
	 * Destination channel being edited, kept in 0..127 by the left and right buttons; 0..63 are
	 * shown as BNC and 64..127 as SFP by updateTitle.
	 */
	private int dest;
	private final boolean doResize = true;
	private AlertDialog dialog;
	private View dialogView;
	private GainControl gc;
	private final float fontSize = 18;
	private final float genScale = 1.7f;
	private float height = 1300;
	boolean landscape = true;
	private final float marginh = 10;
	private final float marginv = 10;
	private AlertDialog generatorDialog;
	private CheckBox overwriteGain;
	private Button srcDstPlus;
	private Button srcPlusDstPlus;
	private int mode = 1;
	/**
	 * Pixels per layout unit, set by setSize as width / 695; every coordinate passed to drawCell
	 * is multiplied by it.
	 */
	private float scale = 1;
	/**
	 * Hit areas in draw order, rebuilt on each onDraw, so a tap only matches cells from the most
	 * recent frame.
	 */
	private ArrayList<SourceRectangle> sourceButtons = new ArrayList<SourceRectangle>(64);
	private float touchDelta = 5;
	private float touchX, touchY;
	private TextView tv;
	private float width = 700;

	public RoutingSource(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the custom orientation attribute from XML; only the exact string "portrait" clears
		// landscape, and any other value or no value keeps the default true.
		TypedArray a = context.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.RoutingSource, 0, 0);
		try {
			String orientation = a.getString(R.styleable.RoutingSource_orientation);
			if (orientation != null && orientation.equals("portrait")) {
				landscape = false;
			}
		} finally {
			a.recycle();
		}
		init();
		// mode already starts at 1, so this call changes nothing and requests no redraw.
		setMode(1);
		setOnTouchListener(this);
	}

	private void init() {
		borderPaint = new Paint();
		borderPaint.setColor(0xff000000);
		bgPaintBNC = new Paint();
		bgPaintBNC.setStyle(Style.FILL);
		bgPaintBNC.setColor(0xff107d02);
		bgPaintSFP = new Paint();
		bgPaintSFP.setColor(0xffc74219);
		chPaintBNC = new Paint();
		chPaintBNC.setStyle(Style.FILL);
		chPaintBNC.setColor(0xff16a703);
		chPaintSFP = new Paint();
		chPaintSFP.setColor(0xffff5420);
		chPaintGen = new Paint();
		chPaintGen.setStyle(Style.FILL);
		chPaintGen.setColor(0xff16a7da);
		fontPaint = new Paint();
		fontPaint.setStyle(Style.FILL);
		fontPaint.setColor(0xff000000);
		fontPaintBold = new Paint();
		fontPaintBold.setStyle(Style.FILL);
		fontPaintBold.setColor(0xffffffff);
		whitePaint = new Paint();
		whitePaint.setStyle(Style.FILL);
		whitePaint.setColor(0xffffffff);
		selectPaint = new Paint();
		selectPaint.setStyle(Style.FILL);
		selectPaint.setColor(0x77ffffff);
	}

	/**
	 * Writes and sends only when the routing actually changes, so tapping the current source does
	 * not trigger a redundant sendChanges; the title is refreshed to show the new source name.
	 */
	private void setSource(int source) {
		if (AnnaLisa.annaLisa.config.getAudioRouting(dest) != source) {
			AnnaLisa.annaLisa.config.setAudioRouting(dest, source);
			AnnaLisa.annaLisa.config.sendChanges();
			updateTitle();
		}
	}

	private void generatorSet(TextView tv, CheckBox cb, int genNr) {
		String val = tv.getText().toString();
		double value = Double.valueOf(val);
		if (value < 0) {
			value = 0;
		} else if (value > AnnaLisa.annaLisa.config.getSamplerate() / 2.0) {
			value = AnnaLisa.annaLisa.config.getSamplerate() / 2.0;
		}
		AnnaLisa.annaLisa.config.setGeneratorFrequency(genNr, value, cb.isChecked());
		tv.setText(String.format("%.1f", AnnaLisa.annaLisa.config.getGeneratorFrequency(genNr)));
	}

	/**
	 * Reads both encoders and truncates each to one decimal before adding 0.049, e.g. 440.27 gives
	 * floor(4402.7)=4402, then 4402.49 / 10 = 440.249; both frequencies go out in a single
	 * sendChanges.
	 */
	private void generatorSet() {
		AnnaLisa.annaLisa.config.setGeneratorFrequency(1, (Math.floor(10.0 * ((BCDEncoder)generatorDialog.findViewById(R.id.genFreq1)).getValue()) + 0.49) / 10.0, false);
		AnnaLisa.annaLisa.config.setGeneratorFrequency(2, (Math.floor(10.0 * ((BCDEncoder)generatorDialog.findViewById(R.id.genFreq2)).getValue()) + 0.49) / 10.0, false);
		AnnaLisa.annaLisa.config.sendChanges();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			generatorSet();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		generatorSet();
	}

	@Override
	public void bcdValueChanged(BCDEncoder encoder, double value) {
		generatorSet();
	}

	/**
	 * Each call inflates a fresh dialog and replaces generatorDialog; both encoders start from the
	 * current frequencies, are capped at half the sample rate, and report changes back through
	 * bcdValueChanged so every edit is sent at once.
	 */
	private void openGeneratorDialog() {
		Activity activity = (Activity) getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.generator_configuration, null);
		builder.setView(dialogView);
		generatorDialog = builder.create();
		BCDEncoder encoder = dialogView.findViewById(R.id.genFreq1);
		encoder.setValue(AnnaLisa.annaLisa.config.getGeneratorFrequency(1));
		encoder.setMaxValue(AnnaLisa.annaLisa.config.getSamplerate() / 2.0);
		encoder.setBCDEncoderListener(this);
		encoder = dialogView.findViewById(R.id.genFreq2);
		encoder.setValue(AnnaLisa.annaLisa.config.getGeneratorFrequency(2));
		encoder.setMaxValue(AnnaLisa.annaLisa.config.getSamplerate() / 2.0);
		encoder.setBCDEncoderListener(this);
		dialogView.findViewById(R.id.genClose).setOnClickListener(this);
		generatorDialog.show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The down position is stored so the up event can tell a tap from a drag.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Only an up event within touchDelta of the down point in both axes counts as a tap;
			// larger movement is ignored.
			if (event.getX() >= touchX - touchDelta && event.getX() <= touchX + touchDelta
					&& event.getY() >= touchY - touchDelta
					&& event.getY() <= touchY + touchDelta) {
				// Cells are checked in draw order and the first hit wins; cell 1025 opens the
				// generator dialog, the frequency labels 1024 and 1026 do nothing, and tapping the
				// source already routed to dest unroutes it by setting -1.
				for (ListIterator<SourceRectangle> iter = sourceButtons.listIterator(); iter
						.hasNext(); ) {
					int source = iter.next().isSource(event.getX(), event.getY());
					if (source >= 0) {
						// 1025 is the "Configure.." cell, which has no routing meaning; 1024 and
						// 1026 are the frequency labels, also reported as hits but no source.
						if( source == 1025 ) {
							openGeneratorDialog();
						}
						else if( source < 1024 ) {
							if (AnnaLisa.annaLisa.config.getAudioRouting(dest) == source) {
								setSource(-1);
							} else {
								setSource(source);
							}
						}
						break;
					}
				}
			}
		}
		// Always consumes the event so the down position is recorded and the matching up event
		// arrives here.
		return true;
	}

	private boolean checkDest() {
		return dest < 63 || dest < 127;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.genClose:
				generatorSet();
				generatorDialog.cancel();
				break;
			case R.id.routingSrcClose:
				dialog.cancel();
				break;
			case R.id.routingSrcLeft:
				// Stepping left from 0 wraps to 127, and right from 127 wraps to 0, so dest stays
				// in 0..127.
				if (--dest < 0) {
					dest = 127;
				}
				updateGain();
				updateTitle();
				invalidate();
				break;
			case R.id.routingSrcRight:
				if (++dest > 127) {
					dest = 0;
				}
				updateGain();
				updateTitle();
				invalidate();
				break;
			case R.id.routingSrcDstPlus:
				if( checkDest() ) {
					// The source is read before dest++, so setSource, which works on the field
					// dest, copies it onto the next channel.
					int source = AnnaLisa.annaLisa.config.getAudioRouting(dest);
					dest++;
					setSource(source);
					if (overwriteGain.isChecked()) {
						// gc still holds the previous channel's gain because updateGain runs only
						// afterwards, so this copies that gain onto the new channel.
						AnnaLisa.annaLisa.config.setGain(dest, gc.getGain());
						AnnaLisa.annaLisa.config.sendChanges();
					}
					updateTitle();
					updateGain();
					invalidate();
				}
				break;
			case R.id.routingSrcPlusDstPlus:
				if( checkDest() ) {
					// Next source with wraparound inside each group: 63 goes to 0, 127 to 64, 129
					// to 128, 133 to 130, 194 to 192, 207 to 195, and 255 stays 255.
					int source = AnnaLisa.annaLisa.config.getAudioRouting(dest) + 1;
					if( source == 64 ) {
						source = 0;
					} else if( source == 128 ) {
						source = 64;
					} else if( source == 130 ) {
						source = 128;
					} else if( source == 134 ) {
						source = 130;
					} else if( source == 195 ) {
						source = 192;
					} else if( source == 208 ) {
						source = 195;
					} else if( source == 256 ) {
						source = 255;
					}
					dest++;
					setSource(source);
					if (overwriteGain.isChecked() ) {
						AnnaLisa.annaLisa.config.setGain(dest, gc.getGain());
						AnnaLisa.annaLisa.config.sendChanges();
					}
					updateTitle();
					updateGain();
					invalidate();
				}
				break;
		}
	}

	/**
	 * Stores the hosting dialog and wires its buttons to this view's onClick; the caller must
	 * invoke this before update, setRouting or any button press.
	 */
	public void initDialog(AlertDialog dialog, View dialogView) {
		Log.d(LOGTAG, "initDialog");
		this.dialog = dialog;
		this.dialogView = dialogView;
		gc = dialogView.findViewById(R.id.gain_control);
		tv = dialogView.findViewById(R.id.routingSourceTitle);
		dialogView.findViewById(R.id.routingSrcClose).setOnClickListener(this);
		dialogView.findViewById(R.id.routingSrcLeft).setOnClickListener(this);
		dialogView.findViewById(R.id.routingSrcRight).setOnClickListener(this);
		overwriteGain = dialogView.findViewById(R.id.overwriteGain);
		srcPlusDstPlus = dialogView.findViewById(R.id.routingSrcPlusDstPlus);
		srcPlusDstPlus.setOnClickListener(this);
		srcDstPlus = dialogView.findViewById(R.id.routingSrcDstPlus);
		srcDstPlus.setOnClickListener(this);
	}

	/**
	 * Builds text such as "Source for SFP, ch 7: " plus the source name for dest 70, since 70 % 64
	 * + 1 = 7.
	 */
	public void updateTitle() {
		String title = "Source for ";
		if (dest < 64) {
			title += "BNC";
		} else {
			title += "SFP";
		}
		title += ", ch ";
		title += (dest % 64 + 1);
		title += ": ";
		int source = AnnaLisa.annaLisa.config.getAudioRouting(dest);
		title += Util.getSourceName(source);
		tv.setText(title);
	}

	private void updateGain() {
		gc.setGain(dest, AnnaLisa.annaLisa.config.getGain(dest));
	}

	/**
	 * postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
	 */
	public void update() {
		updateTitle();
		updateGain();
		postInvalidate();
	}

	/**
	 * A source below 64 selects mode 1, 64..127 mode 2, and anything higher mode 3.
	 */
	public void setRouting(int source, int dest) {
		this.dest = dest;
		if( source < 64 ) {
			setMode(1);
		} else {
			if( source < 128 ) {
				setMode(2);
			} else {
				setMode(3);
			}
		}
		updateTitle();
		updateGain();
	}

	public final void setMode(int mode) {
		// A real mode change requests a redraw and discards the old hit areas; setting the same
		// mode does nothing.
		if (mode != this.mode) {
			this.mode = mode;
			invalidate();
			sourceButtons = new ArrayList<SourceRectangle>(64);
		}
	}

	/**
	 * Height is fixed at 1255 units for the 695-unit layout width, e.g. w=695 gives scale 1 and
	 * height 1255; font sizes scale with the layout.
	 */
	private void setSize(float w) {
		Log.d(LOGTAG, "setSize(" + w + ")");
		width = w;
		scale = w / 695;
		touchDelta = TOUCHDELTA * scale;
		height = 1255 * scale;
		Log.d(LOGTAG, " -> height=" + height);
		setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
		fontPaint.setTextSize(fontSize * scale);
		fontPaintBold.setTextSize(fontSize * scale);
	}

	/** The height follows the width as setSize() computes it. */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// Uses the same 1255/695 ratio as setSize, so the measured height matches the size that
		// setSize later applies.
		setMeasuredDimension(w, (int) (1255 * (w / 695f)));
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d(LOGTAG, "onSizeChanged(" + w + ", " + h + ", " + oldw + ", " + oldh + ")");
		setSize(w);
	}

	/**
	 * Closes the routing dialog and returns the last destination edited so the caller can resume
	 * there.
	 */
	public int shutdown() {
		dialog.cancel();
		return dest;
	}

	/**
	 * Shifts x by half the unused width, so text 40 pixels wide in an 80-pixel cell starts 20
	 * pixels in.
	 */
	private void centerStr(Canvas canvas, String text, float x, float w, float y, Paint paint) {
		float width = paint.measureText(text);
		canvas.drawText(text, (x + (w - width) / 2), y, paint);
	}

	private void drawCell(Canvas canvas, int source, float x, float y, float w, String text,
						  Paint border_paint, Paint bg_paint) {
		// A null border or background skips that layer; the frequency labels pass null for both,
		// so they draw text only but are still registered as hit areas.
		if (border_paint != null) {
			canvas.drawRect(scale * x, scale * y, scale * (x + w),
					scale * (y + cellHeight), border_paint);
		}
		if (bg_paint != null) {
			canvas.drawRect(scale * x + 1, scale * y + 1, scale * (x + w) - 1, scale
					* (y + cellHeight) - 1, bg_paint);
			// A light translucent overlay marks the source currently routed to dest.
			if (AnnaLisa.annaLisa != null && AnnaLisa.annaLisa.config.getAudioRouting(dest) == source) {
				canvas.drawRect(scale * x + 1, scale * y + 1, scale * (x + w) - 1, scale
						* (y + cellHeight) - 1, selectPaint);
			}
		}
		// The bold white font is chosen when the cell's source number equals the destination
		// index.
		if (source == dest) {
			centerStr(canvas, text, scale * x, scale * w, scale * (y + cellvgap + cellHeight * 0.5f),
					fontPaintBold);
		} else {
			centerStr(canvas, text, scale * x, scale * w, scale * (y + cellvgap + cellHeight * 0.5f), fontPaint);
		}
		// Bounds are stored already scaled, so onTouch compares raw event pixels without
		// converting.
		sourceButtons.add(new SourceRectangle(scale * x, scale * y, scale * w,
				scale * cellHeight, source));
	}

	@Override
	public void onDraw(Canvas canvas) {
		int i;
		float xoff = 0;
		float yoff = marginv;
		// touch areas are collected anew on every draw
		sourceButtons.clear();
		// 64 BNC cells in rows of 8, each column advancing 85 units (80 width plus 5 gap) and each
		// row 45 units.
		for (i = 0; i < 64; i++) {
			drawCell(canvas, i, xoff + marginh, yoff, cellWidth, "CH " + (i + 1), borderPaint,
					bgPaintBNC);
			if (i % 8 == 7) {
				yoff += cellHeight + cellvgap;
				xoff = 0;
			} else {
				xoff += cellWidth + cellhgap;
			}
		}
		yoff += marginv;
		// The second block of 64 is labelled CH 1..64 again by subtracting 63 from the index.
		for (i = 64; i < 128; i++) {
			drawCell(canvas, i, xoff + marginh, yoff, cellWidth, "CH " + (i - 63), borderPaint,
					bgPaintSFP);
			if (i % 8 == 7) {
				yoff += cellHeight + cellvgap;
				xoff = 0;
			} else {
				xoff += cellWidth + cellhgap;
			}
		}
		yoff += 1.5f * marginv;
		float cornerWidth = cellWidth * 1.7f;
		float genStartx = 57.05882f;
		float cornerStartx = genStartx;
		drawCell(canvas, 130, cornerStartx + marginh, yoff, cornerWidth, Util.getSourceName(130),
				borderPaint, chPaintGen);
		cornerStartx += cornerWidth + cellhgap;
		drawCell(canvas, 131, cornerStartx + marginh, yoff, cornerWidth, Util.getSourceName(131),
				borderPaint, chPaintGen);
		cornerStartx += cornerWidth + cellhgap;
		drawCell(canvas, 132, cornerStartx + marginh, yoff, cornerWidth, Util.getSourceName(132),
				borderPaint, chPaintGen);
		cornerStartx += cornerWidth + cellhgap;
		drawCell(canvas, 133, cornerStartx + marginh, yoff, cornerWidth, Util.getSourceName(133),
				borderPaint, chPaintGen);
		yoff += cellHeight + marginv;
		cornerWidth = cellWidth * 1.7f;
		cornerStartx = 127.64706f;
		drawCell(canvas, 192, cornerStartx + marginh, yoff, cornerWidth, Util.getSourceName(192),
				borderPaint, chPaintGen);
		cornerStartx += cornerWidth + cellhgap;
		drawCell(canvas, 193, cornerStartx + marginh, yoff, cornerWidth, Util.getSourceName(193),
				borderPaint, chPaintGen);
		cornerStartx += cornerWidth + cellhgap;
		drawCell(canvas, 194, cornerStartx + marginh, yoff, cornerWidth, Util.getSourceName(194),
				borderPaint, chPaintGen);
		yoff += cellHeight + marginv;
		xoff = 0;
		// Wraps after each i with i % 4 == 2, giving rows 195-198, 199-202 and 203-206, then 207
		// alone.
		for (i = 195; i <= 207; i++) {
			drawCell(canvas, i, xoff + genStartx + marginh, yoff, cornerWidth, Util.getSourceName(i), borderPaint,
					chPaintGen);
			if (i % 4 == 2) {
				yoff += cellHeight + cellvgap;
				xoff = 0;
			} else {
				xoff += cornerWidth + cellhgap;
			}
		}
		yoff += cellHeight + marginv;
		xoff = 0;
		drawCell(canvas, 208, xoff + genStartx + marginh, yoff, cornerWidth, Util.getSourceName(208),
				borderPaint, chPaintGen);
		String freq;
		if( AnnaLisa.annaLisa != null ) {
			freq = String.format("%.1f Hz", AnnaLisa.annaLisa.config.getGeneratorFrequency(1));
			drawCell(canvas, 1024, genStartx + cornerWidth + cellhgap + marginh, yoff, cornerWidth, freq, null, null);
		}
		// Sits half a row lower so it falls between the two generator rows; its id 1025 opens the
		// generator dialog in onTouch.
		drawCell(canvas, 1025, genStartx + 2 * (cornerWidth + cellhgap) + marginh,
				yoff + cellHeight * 0.5f + cellvgap, cornerWidth, "Configure..", borderPaint, whitePaint);
		yoff += cellHeight + marginv;
		xoff = 0;
		drawCell(canvas, 209, xoff + genStartx + marginh, yoff, cornerWidth, Util.getSourceName(209),
				borderPaint, chPaintGen);
		if( AnnaLisa.annaLisa != null ) {
			freq = String.format("%.1f Hz", AnnaLisa.annaLisa.config.getGeneratorFrequency(2));
			drawCell(canvas, 1026, genStartx + cornerWidth + cellhgap + marginh, yoff, cornerWidth, freq, null, null);
		}
		yoff += cellHeight + marginv;
		xoff = 0;
		// Id 255 is the unrouted choice, labelled N/C.
		drawCell(canvas, 255, xoff + genStartx + marginh, yoff + cellHeight * 0.5f + cellvgap, cornerWidth, "N/C",
				borderPaint, whitePaint);
	}
}
