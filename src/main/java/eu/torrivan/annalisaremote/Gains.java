/*
 * Draws a scaled grid of 64 gain cells for one port, read from the shared device config, and opens
 * a routing-source dialog for the touched cell. The port comes from a layout attribute and offsets
 * every channel index by 64 per port. Sizing runs through setSize, which derives the scale from
 * the container width. onDraw resizes and returns whenever the computed channel count changes or a
 * configuration change cleared fullSizeSet, and paints only on a later pass. update redraws the
 * grid and refreshes a dialog opened earlier.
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

public class Gains extends View implements View.OnTouchListener {
	
	/**
	 * Port number from the layout: 0 selects the BNC colours and channel limit, any other value
	 * the SFP ones, and each channel index is offset by port * 64.
	 */
	private final int port;
	
	/**
	 * Cell geometry in unscaled units. Eight cells of 80, seven gaps of 5 and two margins of 10
	 * give the 695 reference width used by setSize, and 8 × 46 + 7 × 5 + 20 gives the 423 height.
	 */
	private final float marginh = 10.0f;
	private final float marginv = 10.0f;
	private final float cellvgap = 5.0f;
	private final float cellhgap = 5.0f;
	private final float cellwidth = 80.0f;
	private final float cellheight = 46.0f;
	private final float borderwidth = 1.0f;
	private final float fontSize = 10.0f;
	private float scale = 1.0f;
	private float width = 700.0f;
	private float height = 1300.0f;
	
	/**
	 * Channel count seen on the last draw; it starts at 0, so the first draw with a nonzero count
	 * triggers a resize.
	 */
	private int lastChMax;
	/**
	 * Cleared on a configuration change so the next draw re-reads the container width.
	 */
	private boolean fullSizeSet;
	
	private AlertDialog sourceDialog;
	/**
	 * Kept after the dialog opens so update() can refresh its contents.
	 */
	private RoutingSource rs;
	
	Paint borderPaint;
	Paint bgPaintBNC;
	Paint bgPaintSFP;
	Paint chPaintBNC;
	Paint chPaintSFP;
	Paint chPaintGen;
	Paint fontPaint;
	Paint whitePaint;
	Paint blackPaint;
	Paint redPaint;
	Paint chPaintMuteBg;
	Paint chPaintUnityBg;
	Paint chPaintNegativeBg;
	Paint chPaintPositiveBg;
	Paint chPaintMuteFg;
	Paint chPaintUnityFg;
	Paint chPaintNegativeFg;
	Paint chPaintPositiveFg;
	
    public Gains(Context context, AttributeSet attrs) {
        super(context,attrs);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
        		R.styleable.Routing, 0, 0);

        try {
        	// Reads the Routing port attribute with a default of 0; recycling in finally releases
        	// the TypedArray even if the read throws.
        	port = a.getInteger(R.styleable.Routing_port, 0);
        } finally {
            a.recycle();
        }
        
        init();
                
		setOnTouchListener(this);
        
    }
	
    private void init() {
    	borderPaint = new Paint();
    	borderPaint.setColor(0xff000000);
    	
    	bgPaintBNC = new Paint();
    	bgPaintBNC.setStyle(Paint.Style.FILL);
    	bgPaintBNC.setColor(0xff107d02);
    	
    	bgPaintSFP = new Paint();
    	bgPaintSFP.setColor(0xffc74219);
    	
    	chPaintBNC = new Paint();
    	chPaintBNC.setStyle(Paint.Style.FILL);
    	chPaintBNC.setColor(0xff16a703);

    	chPaintSFP = new Paint();
    	chPaintSFP.setColor(0xffff5420);
    	
    	chPaintGen = new Paint();
    	chPaintGen.setStyle(Paint.Style.FILL);
    	chPaintGen.setColor(0xff16a7da);
    	
    	fontPaint = new Paint();
    	fontPaint.setStyle(Paint.Style.FILL);
    	fontPaint.setColor(0xff000000);
    	
    	whitePaint = new Paint();
    	whitePaint.setStyle(Paint.Style.FILL);
    	whitePaint.setColor(0xffffffff);
    	
    	blackPaint = new Paint();
    	blackPaint.setStyle(Paint.Style.FILL);
    	blackPaint.setColor(0xff000000);

    	redPaint = new Paint();
    	redPaint.setStyle(Paint.Style.FILL);
    	redPaint.setColor(0xffff0000);

    	chPaintMuteBg = new Paint();
    	chPaintMuteBg.setStyle(Paint.Style.FILL);
    	chPaintMuteBg.setColor(0xff000000);

    	chPaintNegativeBg = new Paint();
    	chPaintNegativeBg.setStyle(Paint.Style.FILL);
    	chPaintNegativeBg.setColor(0xff3ea61f);

    	chPaintUnityBg = new Paint();
    	chPaintUnityBg.setStyle(Paint.Style.FILL);
    	chPaintUnityBg.setColor(0xffffffff);

    	chPaintPositiveBg = new Paint();
    	chPaintPositiveBg.setStyle(Paint.Style.FILL);
    	chPaintPositiveBg.setColor(0xffe1d73f);

    }
    
    public void openSourceDialog(int ch) {

		// The cast requires the view to live in an Activity context.
		Activity activity = (Activity)getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        
        View view;
        
        // Picks the landscape layout when the display is wider than it is tall; equal sides use
        // portrait.
        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels)
        	view = inflater.inflate(R.layout.routing_source_landscape, null);
        else
        	view = inflater.inflate(R.layout.routing_source_portrait, null);
        
        builder.setView(view);

        sourceDialog = builder.create();
        
        rs = view.findViewById(R.id.routing_source);
        rs.initDialog(sourceDialog, view);
        // Loads the channel's current routing into the dialog before it is shown.
        rs.setRouting(AnnaLisa.annaLisa.config.getAudioRouting(ch),ch);

        sourceDialog.show();

    }
	
    public boolean onTouch(View v, MotionEvent event) {
		// a finger lifted outside the grid opens no channel
		if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() < width
				&& event.getY() >= 0 && event.getY() < height) {
			
			// the view is an 8 x 8 grid of channel cells
			float col = (event.getX()*8.0f)/width;
			float row = (event.getY()*8.0f)/height;
			
			// Example: on port 1, a lift at 30% of the width and 50% of the height gives col 2.4
			// and row 4.0, so the channel is 64 + 32 + 2 = 98.
			int chOnPort = port * 64 + ((int)row) * 8 + (int)col;
						
			openSourceDialog(chOnPort);
			
			return true;
		}
		// Other events are also consumed, so the view keeps receiving the gesture up to ACTION_UP.
		return true;
	}
	
    private int getScrollWidth()  {
    	Activity activity = (Activity)getContext();
    	LinearLayout scroll = activity.findViewById(R.id.gains_container);
    	return scroll.getWidth();
    }
	
	private void setSize(float view_width) {
		this.width = view_width;
		// Example: a width of 1390 pixels gives scale 2 and height 846; the text sizes scale the
		// same way, so labels stay in proportion.
		scale = this.width / 695.0f;
		height = scale * 423.0f;
		
    	// New layout params request a layout pass, which comes back through onSizeChanged into
    	// setSize with the final width.
    	setLayoutParams(new LinearLayout.LayoutParams(
            (int)width, (int)height));
    	whitePaint.setTextSize(scale * 10.0f);
    	blackPaint.setTextSize(scale * 10.0f);
    	redPaint.setTextSize(scale * 10.0f);
	}
	
	private void setFullScreen() {
		setSize(getScrollWidth());
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only the width drives sizing; the height is recomputed from it.
		setSize(w);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       fullSizeSet = false;
    }
	
	private static void centerStr(Canvas canvas, String str, float xoffs, float allocationwidth, float y, Paint paint) {
		// Centres str horizontally in the span starting at xoffs; y is the text baseline.
		canvas.drawText(str, xoffs + (allocationwidth - paint.measureText(str))/2.0f, y, paint);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		int maxCh = 64;
		
		if (AnnaLisa.annaLisa != null) {
			// Starts from the port's hardware channel count and divides it by the FS setting. 0 or
			// an unknown value keeps it, 2 quarters it and 3 eighths it, while 1 halves it only
			// when sfp_ch_max is at least 56. Example: 64 BNC channels with FS 2 give 16.
			maxCh = (port == 0) ? AnnaLisa.annaLisa.bnc_ch_max : AnnaLisa.annaLisa.sfp_ch_max;
		
			switch (AnnaLisa.annaLisa.config.getFS()) {
			default:
			case 0:
				break;
			case 1:
				if (AnnaLisa.annaLisa.sfp_ch_max >= 56)
					maxCh /= 2;
				break;
			case 2:
				maxCh /= 4;
				break;
			case 3:
				maxCh /= 8;
				break;
			}
			
		}
		
		// resize first; the cells are drawn on the next pass
		if (lastChMax != maxCh) {
			lastChMax = maxCh;
			setFullScreen();
			fullSizeSet = true;
			return;
		}
		else if (!fullSizeSet) {
			setFullScreen();
			fullSizeSet = true;
			return;
		}
		// without a device there are no gains to draw
		else if (AnnaLisa.annaLisa == null) {
			return;
		}

		Paint bgPaint = (port == 0) ? bgPaintBNC : bgPaintSFP;
		
		float x = 0.0f;
		float y = 0.0f;
		
		// The counter advances inside the label call, so after that call channel is one past the
		// cell being drawn.
		for (int channel = 0; channel < 64;) {
			float xOuter = scale * (x + marginh);
			float yOuter = scale * (y + marginv);
			final float innerBorder = 4.0f;
			float xOuterRight = scale * (x + marginh + cellwidth);
			float yOuterBottom = scale * (y + marginv + cellheight);

			canvas.drawRect(xOuter, yOuter, xOuterRight, yOuterBottom, borderPaint);
			
			canvas.drawRect(xOuter + 1.0f, yOuter + 1.0f, xOuterRight - 1.0f, yOuterBottom - 1.0f, bgPaint);
			
			centerStr(canvas, "CH " + (1 + channel++), xOuter, scale * cellwidth, yOuter + scale * (fontSize + cellvgap), fontPaint);
			
			float xInner = scale * (x + marginh + innerBorder);
			float yInner = scale * (y + marginv + 3.0f + fontSize * 2.0f);
			float xInnerRight = scale * (x + marginh + cellwidth - innerBorder);
			float yInnerBottom = scale * (y + marginv + cellheight - innerBorder);
			
            canvas.drawRect(xInner, yInner, xInnerRight, yInnerBottom, borderPaint);
			
            Paint gainBgPaint;
            Paint txtPaint;
            
	   	    // Uses the same port * 64 offset as onTouch, so a touched cell and a drawn cell map to
	   	    // the same channel.
	   	    double lvl = AnnaLisa.annaLisa.config.getGain((port * 64) + (channel - 1));
	   	    
	   	    String gainStr = Util.gainToString(lvl);
	   	    
            // Colour by gain: muted (negative infinity) is black with white text, below 0 green
            // with white, exactly 0 white with black, and above 0 yellow with red.
            if (lvl == Double.NEGATIVE_INFINITY) {
            	gainBgPaint = chPaintMuteBg;
            	txtPaint = whitePaint;
            }
            else if (lvl < 0.0) {
            	gainBgPaint = chPaintNegativeBg;
            	txtPaint = whitePaint;
            } 
            else if (lvl == 0.0) {
            	gainBgPaint = chPaintUnityBg;
            	txtPaint = blackPaint;
            }   
            else {
            	gainBgPaint = chPaintPositiveBg;
            	txtPaint = redPaint;
            }   
            
            canvas.drawRect(xInner + 1.0f, yInner + 1.0f, xInnerRight - 1.0f, yInnerBottom - 1.0f, gainBgPaint);
	   	    // The gain text is centred across the full outer cell width, not the inner box.
	   	    centerStr(canvas, gainStr, xOuter, scale * cellwidth, yInner + scale * (fontSize + cellvgap), txtPaint);
        	   
				
			x += cellwidth + cellhgap;
			// After every eighth channel the cursor returns to column 0 and moves down one cell
			// height plus a gap.
			if (channel % 8 == 0) {
				x = 0.0f;
				y += cellheight + cellvgap;
			}
		}		
		
	}
	
	public void update() {		
		// postInvalidate only schedules a redraw on the UI thread, so it can be called from other
		// threads.
		postInvalidate();
		if (rs != null) rs.update();
	}

}
