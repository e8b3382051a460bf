/*
 * Turns ErrorLogEntry items into list rows that show a timestamp, the message and a background
 * colour chosen by severity, reusing a row view that the list hands back when one is given.
 */
package eu.torrivan.annalisaremote;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ErrorLogAdapter extends ArrayAdapter<ErrorLogEntry> {
    private final SimpleDateFormat df;

    private final int color_info;
    private final int color_warning;
    private final int color_error;

    public ErrorLogAdapter(Context context, ArrayList<ErrorLogEntry> items) {
        super(context, 0, items);

        // Four-digit year, month and day, then 24-hour time with seconds, in the device's default
        // time zone.
        df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        // Warning and error use alpha 200, so they are slightly see-through; info is opaque white.
        color_error = Color.argb(200,255,0,0);		// Red
        color_info= Color.argb(255,255,255,255);	// White
        color_warning = Color.argb(200,255,255,0);	// Yellow
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ErrorLogEntry item = getItem(position);
        if (item == null) {
            return null;
        }
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the returned row to the parent
            // itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_errorlogentry, parent, false);
        }

        LinearLayout ll = convertView.findViewById(R.id.error_horiz);
        TextView tcd = convertView.findViewById(R.id.logentry_date);
        tcd.setText(df.format(item.d));

        TextView tcs = convertView.findViewById(R.id.logentry_msg);
        tcs.setText(item.msg);

        // Any severity other than warning or error, including values outside 0 to 2, gets the info
        // colour. The background is set on every call because a reused row still carries its
        // previous colour.
        switch (item.severity) {
            case ErrorLogEntry.SEVERITY_WARNING:
                ll.setBackgroundColor(color_warning);
                break;
            case ErrorLogEntry.SEVERITY_ERROR:
                ll.setBackgroundColor(color_error);
                break;
            case ErrorLogEntry.SEVERITY_INFO:
            default:
                ll.setBackgroundColor(color_info);
                break;
        }

        return convertView;
    }
}
