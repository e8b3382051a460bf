package eu.torrivan.annalisaremote;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Small helpers shared by the link code and the views.
 */
public class Util {

    /**
     * CRC-8 with polynomial 0x07, initial value 0, not reflected and no final xor, so no bytes
     * give 0.
     */
    public static byte crc8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80) != 0) ? (crc << 1) ^ 0x07 : crc << 1;
            }
        }
        return (byte) crc;
    }

    public static int toUnsignedInt(byte b) {
        return b & 0xff;
    }

    public static String gainToString(double gain) {
        if (gain == Double.NEGATIVE_INFINITY) return "-\u221e";
        return String.format("%.1f", gain);
    }

    /**
     * Names a routing source: 0-63 are the BNC channels, 64-127 the SFP channels, 208 and 209 the
     * generators and 255 no source.
     */
    public static String getSourceName(int source) {
        if (source >= 0 && source < 64) return "BNC " + (source + 1);
        if (source >= 64 && source < 128) return "SFP " + (source - 63);
        if (source == 208) return "Generator 1";
        if (source == 209) return "Generator 2";
        if (source == 255) return "N/C";
        return "Source " + source;
    }

    /**
     * One line per bin of the sync histogram of a port (0 BNC, 1 SFP).
     */
    public static String syncHistoString(int port) {
        StringBuilder s = new StringBuilder();
        int[] bins = AnnaLisa.annaLisa.syncHisto[port];
        for (int i = 0; i < bins.length; i++) {
            if (i > 0) s.append('\n');
            s.append("Bin ").append(i).append(": ").append(bins[i]);
        }
        return s.toString();
    }

    /**
     * Draws a framed, light box with the text centred in it.
     */
    public static void infoBox(Canvas canvas, float x, float width, float y, float height, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffcc);
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff000000);
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(height / 4);
        while (paint.getTextSize() > 1 && paint.measureText(text) > width * 0.9f) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
        canvas.drawText(text, x + (width - paint.measureText(text)) / 2, y + (height + paint.getTextSize()) / 2, paint);
    }
}
