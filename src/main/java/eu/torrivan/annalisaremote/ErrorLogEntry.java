package eu.torrivan.annalisaremote;

import java.util.Date;

/**
 * Entries order by creation time only; severity and message play no part.
 */
public class ErrorLogEntry implements Comparable {
    public static final int SEVERITY_INFO = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;


    public final Date d;
    public final String msg;
    public final int severity;

    public ErrorLogEntry(String msg, int severity) {
        d = new Date();
        this.msg = msg;
        this.severity = severity;
    }

    @Override
    public int compareTo(Object o) {
        ErrorLogEntry entry = (ErrorLogEntry)o;

        // Use the default comparison for Dates
        return d.compareTo(entry.d);
    }

    /**
     * Two entries created in the same millisecond are equal even with different messages, so
     * hashCode, too, takes the time alone.
     */
    public boolean equals(Object o) {
        return o instanceof ErrorLogEntry && compareTo(o) == 0;
    }

    public int hashCode() {
        return d.hashCode();
    }
}
