package analytics;

import measurement.MeasurementHost;
import measurement.ScionComponent;

/** The component whose host's logger takes log lines that arrive through the log bridge (ComponentAdapter.zza). */
public final class LogBridge extends ScionComponent {

    /**
     * Adds nothing to ScionComponent; the logger comes from the host passed in.
     */
    public LogBridge(MeasurementHost host) {
        super(host);
    }
}
