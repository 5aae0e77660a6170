package measurement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/** Talks to the measurement service: work runs at once while connected, else after binding delivers one. */
public final class ServiceClient extends ScionComponent {

    /** One call on the service. */
    public interface ServiceCall {
        void call(MeasurementService service) throws RemoteException;
    }

    /**
     * Volatile: the connection handler sets it on the binder thread and the worker reads it.
     */
    public volatile MeasurementService service;
    public ScheduledExecutorService retryExecutor;
    public long lastServiceCallMillis;
    /**
     * Touched only on the worker, since runOnService checks the thread.
     */
    private final List<Runnable> queue = new ArrayList<>();
    private final ServiceConnectionHandler connection = new ServiceConnectionHandler(this);
    /**
     * Stops a second bindService while one bind is still pending.
     */
    private boolean connecting;

    public ServiceClient(MeasurementHost host) {
        super(host);
    }

    public boolean supportsDmaConsent() {
        MeasurementService current = service;
        // A local copy, because the field can be cleared between the null check and the call.
        return current != null && current.supportsDmaConsent();
    }

    /** Consent changes matter to the service only while collection is on. */
    public boolean canUpdateConsent() {
        return host.isMeasurementEnabled();
    }

    public AppMetadata buildAppMetadata(boolean withAppInstanceId) {
        AppIdentity identity = host.getIdentity();
        AppMetadata metadata = new AppMetadata();
        metadata.packageName = identity.packageName;
        metadata.gmpAppId = identity.googleAppId;
        metadata.admobAppId = identity.admobAppId;
        metadata.versionName = identity.versionName;
        // The id is included only when asked for; otherwise it is null.
        metadata.appInstanceId = withAppInstanceId ? host.frontend.appInstanceId.get() : null;
        metadata.consent = host.prefs.getConsent().serialize();
        // The raw stored string, or null when no DMA consent has been saved.
        metadata.dmaConsent = host.prefs.getPrefs().getString("dma_consent_settings", null);
        return metadata;
    }

    public void runOnService(Runnable task) {
        checkOnWorkerThread();
        if (service != null) {
            // Runs synchronously on the worker while a service is bound.
            task.run();
        } else {
            queue.add(task);
            // A no-op while a bind is already pending, so queueing many tasks starts one bind.
            reconnect();
        }
    }

    /** runOnService for one call; a failure is logged. */
    public void send(String what, ServiceCall call) {
        runOnService(() -> {
            try {
                // The service is read when the task runs, not when it was queued.
                call.call(service);
            } catch (RemoteException e) {
                // Only RemoteException is caught; any other exception ends the task on the worker.
                host.logger.error.logValue(e, "Failed to send " + what + " to the service");
            }
        });
    }

    /** Called after a service call succeeded. */
    public void onServiceCall() {
        lastServiceCallMillis = System.currentTimeMillis();
    }

    /** The service connected: the queued work runs. */
    public static void handleComponentEvent(ServiceClient client, ComponentName name) {
        client.checkOnWorkerThread();
        // Cleared so a later loss of the service can bind again.
        client.connecting = false;
        client.host.logger.verbose.logValue(name, "Connected to service");
        // Copied and cleared before running, so a task that queues itself again lands in the empty
        // queue instead of the list being iterated.
        List<Runnable> tasks = new ArrayList<>(client.queue);
        client.queue.clear();
        tasks.forEach(client::runOnService);
    }

    /** The service went away: the client binds again. */
    public void handleDisconnect() {
        // Clearing service and connecting first is what lets reconnect bind again; otherwise it
        // would do nothing.
        disconnect();
        host.logger.verbose.log("Disconnected from device MeasurementService");
        reconnect();
    }

    public void disconnect() {
        checkOnWorkerThread();
        service = null;
        connecting = false;
        try {
            // unbindService throws IllegalArgumentException when nothing is bound; that case is
            // ignored.
            host.context.unbindService(connection);
        } catch (IllegalArgumentException notBound) {
            // Nothing was bound.
        }
    }

    /** Binds to the app's measurement service unless connected or binding. */
    public void reconnect() {
        checkOnWorkerThread();
        if (service == null && !connecting) {
            Intent intent = new Intent().setClassName(host.context, MeasurementUtils.SERVICE);
            // bindService returns false when the bind fails; connecting then stays false, so the
            // next reconnect tries again.
            connecting = host.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Fetches the app instance id into the reference, the frontend and the prefs. */
    public void requestAppInstanceId(AtomicReference<String> result) {
        send("app instance id request", current -> {
            // The result is stored first; the frontend and the prefs get the same value read back
            // from it.
            result.set(current.getAppInstanceId(buildAppMetadata(false)));
            host.frontend.appInstanceId.set(result.get());
            host.prefs.appInstanceIdPref.set(result.get());
        });
    }

    public void sendConsentState(Boolean collectionDeferred) {
        send("consent state", current -> current.sendConsentState(collectionDeferred));
    }
}
