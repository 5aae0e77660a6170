package measurement;

import android.util.Log;

/**
 * The measurement log channels, on tag "FA". Lines reported by the service side go to "FA-SVC"
 * and the SDK's internal diagnostics to "FA-INT".
 */
public final class Logger extends ScionComponent {

    /**
     * Each channel has a fixed priority and tag; the tag picks which of the three log streams a
     * line goes to.
     */
    public final LogChannel error = new LogChannel(Log.ERROR, "FA");
    public final LogChannel warn = new LogChannel(Log.WARN, "FA");
    public final LogChannel notice = new LogChannel(Log.WARN, "FA");
    public final LogChannel info = new LogChannel(Log.INFO, "FA");
    public final LogChannel debug = new LogChannel(Log.DEBUG, "FA");
    public final LogChannel verbose = new LogChannel(Log.VERBOSE, "FA");
    public final LogChannel serviceWarnings = new LogChannel(Log.WARN, "FA-SVC");
    public final LogChannel serviceDebug = new LogChannel(Log.DEBUG, "FA-SVC");
    public final LogChannel internalError = new LogChannel(Log.ERROR, "FA-INT");
    public final LogChannel internalWarnings = new LogChannel(Log.WARN, "FA-INT");
    public final LogChannel internalDebug = new LogChannel(Log.DEBUG, "FA-INT");

    public Logger(MeasurementHost host) {
        super(host);
    }

    /**
     * SafeValue prints its raw string, so the app id shows unchanged wherever the log line
     * concatenates it.
     */
    public static SafeValue safeAppId(String appId) {
        return new SafeValue(appId);
    }
}
