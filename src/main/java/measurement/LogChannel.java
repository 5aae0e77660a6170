package measurement;

import android.util.Log;

/** One level of the measurement log: lines go to android.util.Log with its priority and tag. */
public final class LogChannel {

    private final int priority;
    private final String tag;

    public LogChannel(int priority, String tag) {
        this.priority = priority;
        this.tag = tag;
    }

    public void log(String message) {
        // String.valueOf makes a null message log as "null".
        Log.println(priority, tag, String.valueOf(message));
    }

    /** Logs "message: value". */
    public void logValue(Object value, String message) {
        log(message + ": " + value);
    }

    public void logValues(String message, Object first, Object second) {
        log(message + ": " + first + ", " + second);
    }

    /**
     * Example: ("ids", 1, 2, 3) logs "ids: 1, 2, 3".
     */
    public void logTriple(String message, Object first, Object second, Object third) {
        log(message + ": " + first + ", " + second + ", " + third);
    }
}
