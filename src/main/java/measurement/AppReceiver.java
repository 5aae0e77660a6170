/*
 * Reacts to two broadcast actions by posting work onto the host's scheduler, so the fetch and the
 * upload scheduling run there instead of inside onReceive; any other action is ignored.
 */
package measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes the service's broadcasts: new trigger URIs are fetched, new upload batches scheduled. */
public final class AppReceiver extends BroadcastReceiver {

    private final MeasurementHost host;

    public AppReceiver(MeasurementHost host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.gms.measurement.TRIGGERS_AVAILABLE".equals(action)) {
            host.scheduler.post(host.frontend::fetchTriggerUris);
        } else if ("com.google.android.gms.measurement.BATCHES_AVAILABLE".equals(action)) {
            // The delay is read from the uploadDelay flag when the posted task runs, and is cast
            // to Long.
            host.scheduler.post(() -> host.uploadScheduler.scheduleUpload((Long) Flags.uploadDelay.get(null)));
        }
    }
}
