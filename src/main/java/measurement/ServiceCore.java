/*
 * Holds the service side's per-app state in memory: app metadata by app id, and conditional
 * properties under an "appId/name" key. Changes to the properties and the draining of pending
 * tasks must run on the host's worker thread. The TaskOwner readiness check is passed on to the
 * host. Upload responses are only logged, as success or failure.
 */
package measurement;

import analytics.ResponseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The service side's core: app metadata and conditional properties per app id, pending tasks, upload responses. */
public final class ServiceCore implements TaskOwner, ResponseListener {

    public final MeasurementHost host;
    public final Map<String, AppMetadata> appMetadata = new HashMap<>();
    /** Keyed "appId/name". */
    public final Map<String, ConditionalProperty> conditionalProperties = new HashMap<>();
    public List<Runnable> pendingTasks;

    public ServiceCore(MeasurementHost host) {
        this.host = host;
    }

    /** Throws unless the host has started. */
    public void ensureStarted() {
        host.checkReady();
    }

    @Override
    public void checkReady() {
        ensureStarted();
    }

    @Override
    public WorkerScheduler getScheduler() {
        return host.scheduler;
    }

    public void runPendingTasks() {
        getScheduler().checkOnWorkerThread();
        // Copying before clearing lets a task queue more work without disturbing this loop; work
        // added during the drain waits for the next call.
        List<Runnable> tasks = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public AppMetadata loadAppMetadata(String appId) {
        return appMetadata.get(appId);
    }

    /** metadata is the app's stored metadata; the property is kept beside it. */
    public void saveConditionalProperty(ConditionalProperty property, AppMetadata metadata) {
        getScheduler().checkOnWorkerThread();
        // Saving another property with the same app id and attribute name replaces the earlier
        // one.
        conditionalProperties.put(property.appId + "/" + property.attribute.getKey(), property);
    }

    public void removeConditionalProperty(ConditionalProperty property, AppMetadata metadata) {
        getScheduler().checkOnWorkerThread();
        conditionalProperties.remove(property.appId + "/" + property.attribute.getKey());
    }

    @Override
    public void onResponse(String url, int status, IOException error, byte[] body, Map<Object, Object> headers) {
        // Only a 2xx status with no IOException counts as success; a 304, or a 200 that came with
        // an error, is logged as a failure.
        if (error == null && status >= 200 && status < 300) {
            host.logger.verbose.logValues("Upload succeeded. url, bytes", url, body == null ? 0 : body.length);
        } else {
            host.logger.warn.logTriple("Upload failed. url, status, error", url, status, error);
        }
    }
}
