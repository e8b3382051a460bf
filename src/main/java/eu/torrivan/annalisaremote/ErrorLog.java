/*
 * Keeps a newest-first list of log entries, capped at 100, plus running totals per severity, and
 * tells an optional Android Handler about each change so a screen can refresh. append posts
 * message 7 with the new entry and clear posts message 8 with the log, to whatever handler
 * setHandler last stored; toString turns the totals into an underlined HTML summary.
 */
package eu.torrivan.annalisaremote;

import android.os.Handler;

import java.util.ArrayList;

public class ErrorLog {
    ArrayList<ErrorLogEntry> entries = new ArrayList<>(500);
    /**
     * Indexed by severity, so append needs a severity of 0 to 2. Trimming old entries does not
     * lower these totals, so they count everything appended since the last clear.
     */
    private final int[] severityCounts = new int[3];
    private Handler handler;

    private boolean reportAll = false;

    public ErrorLog() {
    }

    public ErrorLog(boolean reportAll) {
        this.reportAll = reportAll;
    }

    public void clear() {
        entries.clear();
        severityCounts[ErrorLogEntry.SEVERITY_INFO] = 0;
        severityCounts[ErrorLogEntry.SEVERITY_WARNING] = 0;
        severityCounts[ErrorLogEntry.SEVERITY_ERROR] = 0;
        // Message 8 tells the attached UI the list was emptied; nothing is sent until a handler is
        // set. The screen takes its handler off on the main thread, so it is read once.
        Handler h = handler;
        if (h != null)
            h.obtainMessage(8, this).sendToTarget();
    }

    public void append(ErrorLogEntry entry) {
        severityCounts[entry.severity]++;
        // Inserting at index 0 keeps the newest entry first; when a 101st entry arrives, the
        // oldest, now at index 100, is removed.
        entries.add(0, entry);
        if (entries.size() > 100)
            entries.remove(100);
        Handler h = handler;
        if (h != null)
            h.obtainMessage(7, entry).sendToTarget();
    }

    public int size() {
        return entries.size();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public String toString() {
        // Example: 1 warning and 3 errors give "<u>1 warning, 3 errors</u>"; with reportAll and
        // only info entries, 2 infos give "<u>2 entries</u>"; info entries alone without reportAll
        // give "".
        if (reportAll && severityCounts[1] == 0 && severityCounts[2] == 0 && severityCounts[0] > 0) {
            return String.format("<u>%d entr%s</u>", severityCounts[0] + severityCounts[1] + severityCounts[2],
                    (severityCounts[0] + severityCounts[1] + severityCounts[2]) > 1 ? "ies" : "y");
        }
        if (severityCounts[1] > 0 && severityCounts[2] > 0) {
            return String.format("<u>%d warning%s, %d error%s</u>", severityCounts[1],
                                    (severityCounts[1] > 1) ? "s" : "", severityCounts[2],
                                    (severityCounts[2] > 1) ? "s" : "");
        }
        if (severityCounts[1] > 0) {
            return String.format("<u>%d warning%s</u>", severityCounts[1], (severityCounts[1] > 1) ? "s" : "");
        }
        if (severityCounts[2] > 0) {
            return String.format("<u>%d error%s</u>", severityCounts[2], (severityCounts[2] > 1) ? "s" : "");
        }

        return "";
    }

}
