/*
 * Draws a colour-coded bit grid for a range of audio channels: one row per channel, each split
 * into 4 leading cells, 24 audio bits and 4 trailing V/U/C/P cells, plus a warning column.
 * update() hands in a byte array with 8 bytes per channel, each byte holding four 2-bit states,
 * and asks for a redraw. onDraw reads the channel count, sync state and parity flags from the
 * shared AnnaLisa.annaLisa instance, choosing its bnc or sfp fields by offset. Cell size comes
 * from the view width via calcCell(), and resize() then sets the view height from the channel
 * count.
 */
package eu.torrivan.annalisaremote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BitScope extends View {
  /**
   * Upper limit of rows, read from the layout attribute; the live channel count from getChMax()
   * can lower it further.
   */
  private final int channels;
  /**
   * First channel index into data; 0 selects the bnc fields, any other value the sfp fields, and
   * offset / 64 selects the parity table.
   */
  private final int offset;
  private byte[] data;
  private Paint gridPaint, onePaint, zeroPaint, captionPaint, okPaint, failPaint, warnPaint;
  private float cellHeight = 20;
  private float cellWidth = 20;
  private boolean doResize = true;
  private float height = 1300;
  private float lineHeight = 18;
  private final float spacing_grid = 10;
  private float offset_grid = 40;
  private float offset_y = 5 * lineHeight + 5;
  private float width = 730;
  /**
   * Channel count the current height was computed for; it starts at 0, so the first non-zero count
   * triggers resize().
   */
  private int lastChMax;

  public BitScope(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Both attributes default to 0, and the TypedArray is recycled in finally even if reading
    // fails.
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BitScope, 0, 0);

    try {
      channels = a.getInteger(R.styleable.BitScope_channel, 0);
      offset = a.getInteger(R.styleable.BitScope_offset, 0);
    } finally {
      a.recycle();
    }

    init();
  }

  private void init() {
    gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    gridPaint.setColor(0xff666666);
    okPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    okPaint.setColor(0xff00ee00);
    zeroPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    zeroPaint.setColor(0xff888888);
    onePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    onePaint.setColor(0xffffffff);
    failPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    failPaint.setColor(0xffeeee00);
    captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    captionPaint.setStyle(Paint.Style.STROKE);
    captionPaint.setColor(0xff000000);
    captionPaint.setTextSize(14f);
    warnPaint = new Paint();
    warnPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    warnPaint.setColor(Color.YELLOW);
  }

  /**
   * Returns -1 when there is no AnnaLisa instance; getSync() then also returns -1, so onDraw only
   * shows "No signal.".
   */
  private int getChMax() {
    if (AnnaLisa.annaLisa == null) {
      return -1;
    }

    if (offset == 0) {
      return AnnaLisa.annaLisa.bnc_ch_max;
    } else {
      return AnnaLisa.annaLisa.sfp_ch_max;
    }
  }

  private int getSync() {
    if (AnnaLisa.annaLisa == null) {
      return -1;
    }

    if (offset == 0) {
      return AnnaLisa.annaLisa.bnc_sync;
    } else {
      return AnnaLisa.annaLisa.sfp_sync;
    }
  }

  private void calcCell() {
    // Splits the usable width into 33 equal columns: 32 bit cells plus the warning column.
    // Example: width 730 with the initial offset_grid 40 gives floor(660 / 33) = 20, lineHeight 10
    // raised to 14, offset_y 84.
    cellWidth = (float) Math.floor((width - offset_grid - 20 - spacing_grid) / 33);
    cellHeight = cellWidth;
    lineHeight = cellWidth / 2;

    if (lineHeight < 14) {
      lineHeight = 14;
    }

    captionPaint.setTextSize(lineHeight);

    // Reserves four caption lines plus the bit-number row above the grid.
    offset_y = 6 * lineHeight;
    // The left margin depends on cellWidth, so the first call still uses the initial offset_grid
    // of 40. Later calls use the value computed here.
    offset_grid = 3 * cellWidth / 2;
  }

  public void setNewWidth(final int newWidth) {
    width = newWidth;
    doResize = true;
    invalidate();
  }

  @Override
  public void onSizeChanged(int width, int height, int oldw, int oldh) {
    // Only a width change forces a recompute, because cell size depends on width alone.
    if (width != this.width) {
      this.doResize = true;
    }

    this.width = width;
    this.height = height;
  }

  private void centerCaption(Canvas g, String txt, float x, float y) {
    float msz = captionPaint.measureText(txt);
    // x is the left edge of a cell, so the text is centred in that cell.
    g.drawText(txt, x + (cellWidth - msz) / 2, y, captionPaint);
  }

  private void rightCaption(Canvas g, String txt, float x, float y) {
    Rect rc = new Rect();
    captionPaint.getTextBounds(txt, 0, txt.length(), rc);
    // The text ends at x, giving right-aligned captions.
    g.drawText(txt, x - captionPaint.measureText(txt), y, captionPaint);
  }

  private void resize() {
    calcCell();

    // Example: offset_y 84, 64 channels and 20 px cells give a height of 84 + 30 + 1280 = 1394.
    height = offset_y + 30 + lastChMax * cellHeight;
    // New layout params make the parent lay the view out again at the new size.
    setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
    doResize = false;

    invalidate();
  }

  public void drawWarning(Canvas g, float y) {
    // Left edge of the 33rd column, to the right of the P cell; the 20 equals the two spacing_grid
    // gaps.
    float x = offset_grid + 20 + 32 * cellWidth + spacing_grid;

    // Draw the triangle
    Path triangle = new Path();
    // Triangle with its apex at the top centre of the cell, filled in warnPaint and then outlined
    // by captionPaint's stroke.
    triangle.moveTo(x + cellWidth / 2, y);
    triangle.lineTo(x + cellWidth, y + cellHeight - 1);
    triangle.lineTo(x, y + cellHeight - 1);
    triangle.lineTo(x + cellWidth / 2, y);
    triangle.close();
    g.drawPath(triangle, warnPaint);
    g.drawPath(triangle, warnPaint);

    // draw an border around triangle
    g.drawPath(triangle, captionPaint);
    // draw the !
    centerCaption(g, "!", x, y + lineHeight + (cellHeight - lineHeight) / 2 - 2);
  }

  @Override
  protected void onDraw(Canvas g) {
    super.onDraw(g);

    // After a width change only the metrics are updated; the invalidate() inside resize() brings
    // the actual draw.
    if (doResize) {
      resize();

      return;
    }

    int chMax = getChMax();
    // A changed channel count updates the height, but drawing goes on in this pass with the new
    // metrics.
    if (lastChMax != chMax) {
      lastChMax = chMax;
      resize();
    }

    // Draws at most the smaller of the configured and the reported channel count.
    int drawChannels = channels > chMax ? chMax : channels;
    // Centres of the four leading cells, where the left captions' leader lines drop down.
    float cx1 = offset_grid + cellWidth / 2;
    float cx2 = offset_grid + cellWidth + cellWidth / 2;
    float cx3 = offset_grid + 2 * cellWidth + cellWidth / 2;
    float cx4 = offset_grid + 3 * cellWidth + cellWidth / 2;
    // Right edge of the leading four-cell block, where the first gap starts.
    float cx5 = offset_grid + 4 * cellWidth;
    // Centres of trailing cells 28 to 31 (V, U, C, P), shifted by both gaps.
    float vx = offset_grid + 20 + 28 * cellWidth + cellWidth / 2;
    float ux = offset_grid + 20 + 29 * cellWidth + cellWidth / 2;
    float csx = offset_grid + 20 + 30 * cellWidth + cellWidth / 2;
    float px = offset_grid + 20 + 31 * cellWidth + cellWidth / 2;

    if (getSync() <= 0) {
      g.drawText("No signal.", 40, 40, captionPaint);

      return;
    }

    // Draw vert separators
    g.drawLine(cx1, lineHeight / 2, cx1, offset_y, captionPaint);
    // Each left caption sits one lineHeight lower than the last and has a short leader to the
    // right; the right captions mirror this leftwards.
    g.drawLine(cx1, lineHeight / 2, cx1 + spacing_grid, lineHeight / 2, captionPaint);
    g.drawText("MADI subframe 0", cx1 + spacing_grid + 2, lineHeight - 2, captionPaint);
    g.drawLine(cx2, lineHeight + lineHeight / 2, cx2, offset_y, captionPaint);
    g.drawLine(cx2, lineHeight + lineHeight / 2, cx2 + spacing_grid, lineHeight + lineHeight / 2,
               captionPaint);
    g.drawText("MADI channel active", cx2 + spacing_grid + 2, 2 * lineHeight - 2, captionPaint);
    g.drawLine(cx3, 2 * lineHeight + lineHeight / 2, cx3, offset_y, captionPaint);
    g.drawLine(cx3, 2 * lineHeight + lineHeight / 2, cx3 + spacing_grid,
               2 * lineHeight + lineHeight / 2, captionPaint);
    g.drawText("AES3 subframe A/B", cx3 + spacing_grid + 2, 3 * lineHeight - 2, captionPaint);
    g.drawLine(cx4, 3 * lineHeight + lineHeight / 2, cx4, offset_y, captionPaint);
    g.drawLine(cx4, 3 * lineHeight + lineHeight / 2, cx4 + spacing_grid,
               3 * lineHeight + lineHeight / 2, captionPaint);
    g.drawText("AES3 block start", cx4 + spacing_grid + 2, 4 * lineHeight - 2, captionPaint);
    g.drawLine(vx, 3 * lineHeight + lineHeight / 2, vx, offset_y, captionPaint);
    g.drawLine(vx - spacing_grid, 3 * lineHeight + lineHeight / 2, vx, 3 * lineHeight + lineHeight / 2,
               captionPaint);
    rightCaption(g, "AES3 Validity bit - V", vx - spacing_grid - 2, 4 * lineHeight - 2);
    g.drawLine(ux, 2 * lineHeight + lineHeight / 2, ux, offset_y, captionPaint);
    g.drawLine(ux - spacing_grid, 2 * lineHeight + lineHeight / 2, ux, 2 * lineHeight + lineHeight / 2,
               captionPaint);
    rightCaption(g, "AES3 User bit - U", ux - spacing_grid - 2, 3 * lineHeight - 2);
    g.drawLine(csx, lineHeight + lineHeight / 2, csx, offset_y, captionPaint);
    g.drawLine(csx - spacing_grid, lineHeight + lineHeight / 2, csx, lineHeight + lineHeight / 2,
               captionPaint);
    rightCaption(g, "AES3 Channel Status bit - C", csx - spacing_grid - 2, 2 * lineHeight - 2);
    g.drawLine(px, lineHeight / 2, px, offset_y, captionPaint);
    g.drawLine(px - spacing_grid, lineHeight / 2, px, lineHeight / 2, captionPaint);
    rightCaption(g, "AES3 Parity bit - P", px - spacing_grid - 2, lineHeight - 2);

    for (int i = 1; i <= 24; i++) {
      // Label i sits over grid column 3 + i, so 1 (LSB) lands on column 4, the first audio bit,
      // and 24 (MSB) on column 27.
      centerCaption(g, (i == 1) ? "LSB" : (i == 24) ? "MSB" : Integer.toString(i),
                    offset_grid + spacing_grid + (3 + i) * cellWidth, offset_y - 4);
    }

    // channel numbers on the left
    if (drawChannels > 1) {
      // Row numbers are shown only when more than one channel is drawn.
      for (int i = 1; i <= drawChannels; i++) {
        rightCaption(g, Integer.toString(i), cellWidth * 3 / 2 - 5,
                     offset_y + (i * cellHeight) - lineHeight / 2);
      }
    }

    // First horizontal lines
    for (int i = 0; i <= drawChannels; i++) {
      // drawChannels + 1 lines close every row top and bottom, each split into three pieces that
      // leave the two gaps open.
      g.drawLine(offset_grid, offset_y + i * cellHeight, cx5, offset_y + i * cellHeight, gridPaint);

      // middle part with the audio bits
      g.drawLine(cx5 + spacing_grid, offset_y + i * cellHeight, offset_grid + spacing_grid + 28 * cellWidth,
                 offset_y + i * cellHeight, gridPaint);

      // right part with V, U, C and P
      g.drawLine(offset_grid + 28 * cellWidth + spacing_grid * 2, offset_y + i * cellHeight,
                 offset_grid + spacing_grid * 2 + 32 * cellWidth, offset_y + i * cellHeight,
                 gridPaint);
    }

    // draw vertical lines for first 4 parts of bits
    for (int i = 0; i <= 4; i++) {
      // Columns 4 and 28 are drawn twice, once on each side of a gap.
      g.drawLine(cellWidth * i + offset_grid, offset_y, offset_grid + i * cellWidth, offset_y + drawChannels * cellHeight,
                 gridPaint);
    }

    for (int i = 4; i <= 28; i++) {
      g.drawLine(spacing_grid + cellWidth * i + offset_grid, offset_y,
                 spacing_grid + offset_grid + i * cellWidth, offset_y + drawChannels * cellHeight,
                 gridPaint);
    }

    for (int i = 28; i <= 32; i++) {
      g.drawLine(2 * spacing_grid + cellWidth * i + offset_grid, offset_y,
                 2 * spacing_grid + offset_grid + i * cellWidth, offset_y + drawChannels * cellHeight,
                 gridPaint);
    }

    if (data == null) {
      return;
    }

    // for every channel
    for (int ch = 0; ch < drawChannels; ch++) {
      float x = offset_grid;

      // Byte 0 fills the 4 leading cells, bytes 1 to 6 the 24 audio bits, byte 7 the V/U/C/P
      // cells.
      for (int bitcell = 0; bitcell < 8; bitcell++) {
        // extra spacing before the middle and the right part
        if ((bitcell == 1) || (bitcell == 7)) {
          // Applies the same gaps the grid lines leave before the audio part and before the
          // trailing part.
          x += spacing_grid;
        }

        for (int state = 0; state < 4; state++) {
          // States are read from the most significant pair down. Example: 0xD8 = 11 01 10 00 gives
          // X, 1, 0, then an unlabelled failure cell.
          int stateVal = (data[8 * (offset + ch) + bitcell] >> (6 - 2 * state)) & 3;
          Paint cellPaint = null;
          String descr = null;

          switch (stateVal) {
            case 1:
              cellPaint = onePaint;
              descr = "1";

              break;

            case 2:
              cellPaint = zeroPaint;
              descr = "0";

              break;

            case 3:
              cellPaint = okPaint;
              descr = "X";

              break;

            // Masking with 3 leaves only 0 to 3, so only state 0 lands here: a yellow cell with no
            // text.
            default:
            case 0:
              cellPaint = failPaint;

              break;
          }

          // The -1 on the right and bottom edges leaves the grid lines visible between cells.
          g.drawRect(x + cellWidth * (bitcell * 4 + state), offset_y + ch * cellHeight,
                     x + cellWidth * (bitcell * 4 + state) + cellWidth - 1,
                     offset_y + ch * cellHeight + cellHeight - 1, cellPaint);

          if (descr != null) {
            centerCaption(g, descr, x + cellWidth * (bitcell * 4 + state),
                          offset_y + ch * cellHeight + lineHeight +
                          (cellHeight - lineHeight) / 2 - 3);
          }
        }
      }

      // Check parity data and draw an exclamation mark if there is an parity error
      if (!AnnaLisa.annaLisa.protocol_parity[offset / 64][ch]) {
        // A false parity flag for this channel draws the triangle in the row's warning column.
        drawWarning(g, offset_y + ch * cellHeight);
      }
    }
  }

  public void update(byte[] data) {
    // Holds the array as given and posts the redraw through postInvalidate(), so callers off the
    // UI thread can use it.
    this.data = data;
    postInvalidate();
  }
}
