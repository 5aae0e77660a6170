package measurement;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import app.fonts.provider.ComponentAdapter;
import app.runnables.TaskRunnable;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/** The app-facing side of measurement: consent, events, user properties, TCF data and trigger URIs. */
public final class ScionFrontend extends ScionComponent {

    /** The screen-view link and session-expiry role over the host. */
    public final ComponentAdapter sessionAdapter;
    /**
     * Cleared when analytics storage consent is missing and filled by requestAppInstanceId; an
     * AtomicReference because it is read and set from more than one thread.
     */
    public final AtomicReference<String> appInstanceId = new AtomicReference<>();
    /**
     * Volatile because logEvent reads it on the worker while it may be set from another thread.
     */
    public volatile EventInterceptor eventInterceptor;
    public ScheduledTask tcfTask;
    public TcfPreferenceListener tcfListener;
    public ScheduledTask triggerUriTask;
    /**
     * ArrayDeque is not thread-safe; processTriggerUris drains it only on the worker.
     */
    private final Queue<TriggerUriRecord> triggerUriQueue = new ArrayDeque<>();
    /**
     * Guards "_f" only for this object's lifetime; prefs.hasBeenOpened is what guards across
     * launches.
     */
    private boolean firstOpenLogged;

    public ScionFrontend(MeasurementHost host) {
        super(host);
        sessionAdapter = new ComponentAdapter(host);
    }

    /** Stores consent unless the stored source takes precedence; kind 0 is storage, 1 DMA consent. */
    private void storeConsent(int kind, int source, int storedSource, String key, String serialized, boolean sendToService) {
        // Prefs writes and service calls for consent happen only on the worker.
        checkOnWorkerThread();
        // Consent from a source that cannot override the stored one is dropped: nothing is written
        // and nothing is sent.
        if (!ConsentSettings.canOverride(source, storedSource)) {
            host.logger.info.logValue(source, "Lower precedence consent source ignored, proposed source");
            return;
        }
        SharedPreferences.Editor editor = host.prefs.getPrefs().edit().putString(key, serialized);
        (kind == 0 ? editor.putInt("consent_source", source) : editor).apply();
        host.logger.verbose.logValue(serialized, "Setting consent");
        if (sendToService) {
            // Runs after the prefs edit. With no service bound, the task is queued and a bind
            // starts.
            host.getServiceClient().runOnService(new ConsentTask(host.serviceClient, kind));
        }
    }

    public void updateConsent(ConsentSettings consent, boolean sendToService) {
        // 100 is the stored source used when no consent source has been written yet.
        storeConsent(0, consent.source, host.prefs.getPrefs().getInt("consent_source", 100), "consent_settings", consent.serialize(), sendToService);
    }

    public void updateDmaConsent(DmaConsent consent, boolean sendToService) {
        SharedPreferences prefs = host.prefs.getPrefs();
        // The stored DMA source has no key of its own; it is read from the serialized settings.
        storeConsent(1, consent.source, DmaConsent.parse(prefs.getString("dma_consent_settings", null)).source, "dma_consent_settings",
                consent.serialized, sendToService);
    }

    /** Without analytics storage consent there is no app instance id. */
    public void applyStoredConsent(ConsentSettings consent) {
        if (!consent.isGranted(ConsentType.ANALYTICS_STORAGE)) {
            appInstanceId.set(null);
        }
    }

    /** allow_personalized_ads is also kept in the prefs; with checkName an invalid name is dropped. */
    public void setUserProperty(String origin, String name, String value, boolean checkName, long timeMillis) {
        checkOnWorkerThread();
        // An invalid name returns silently: the prefs are not touched and nothing is sent.
        if (checkName && !host.utils.isValidEventName("user property", name)) {
            return;
        }
        if ("allow_personalized_ads".equals(name)) {
            // Written before the send, so the pref holds the value even while the call waits in
            // the queue.
            host.prefs.adPersonalizationPref.set(value);
        }
        host.getServiceClient().send("user property", service -> service.setUserProperty(origin, name, value, timeMillis));
    }

    /**
     * Logs an event on the worker. With requireEnabled it is dropped while collection is off; with
     * intercept a set interceptor takes it instead of the service.
     */
    public void logEvent(String origin, String name, Bundle params, boolean intercept, boolean requireEnabled, long timeMillis) {
        // Copied on the caller's thread, so later changes to params do not reach the posted event.
        // A null params becomes an empty Bundle.
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        host.scheduler.post(() -> {
            // Read once so the null check and the call use the same interceptor.
            EventInterceptor interceptor = eventInterceptor;
            // Enablement is checked when the task runs on the worker, not when logEvent was
            // called.
            if (requireEnabled && !host.isMeasurementEnabled()) {
                host.logger.verbose.logValue(name, "Event not sent since app measurement is disabled");
            } else if (intercept && interceptor != null) {
                interceptor.interceptEvent(origin, name, copy, timeMillis);
            } else {
                host.getServiceClient().send("event", service -> service.logEvent(origin, name, copy, timeMillis));
            }
        });
    }

    /** On a first launch, collection starting logs the first-open event "_f", once. */
    public void onCollectionEnabled() {
        // The flag is set before logEvent, so a second call in the same run cannot log "_f" twice.
        if (!host.prefs.hasBeenOpened && !firstOpenLogged) {
            firstOpenLogged = true;
            // Uses the stored first-open time rather than now, and is still dropped if collection
            // is off when it runs.
            logEvent("auto", "_f", null, false, true, host.prefs.firstOpenTime.get());
        }
    }

    /** null clears the app's setting; with notify, collection being on calls onCollectionEnabled. */
    public void setMeasurementEnabled(Boolean enabled, boolean notify) {
        checkOnWorkerThread();
        SharedPreferences.Editor editor = host.prefs.getPrefs().edit();
        (enabled == null ? editor.remove("measurement_enabled") : editor.putBoolean("measurement_enabled", enabled)).apply();
        // onCollectionEnabled runs only if, after this write, collection counts as enabled.
        if (notify && host.isMeasurementEnabled()) {
            onCollectionEnabled();
        }
    }

    /** Keeps the IAB TCF values of the default prefs in the measurement prefs. */
    public void loadTcfData() {
        checkOnWorkerThread();
        // A TreeMap sorts the keys, so the same values always give the same string whatever order
        // getAll returns.
        TreeMap<String, Object> tcf = new TreeMap<>();
        for (Map.Entry<String, ?> entry : host.prefs.getDefaultPrefs().getAll().entrySet()) {
            if (entry.getKey().startsWith("IABTCF_")) {
                tcf.put(entry.getKey(), entry.getValue());
            }
        }
        // The whole string is replaced each time, so IABTCF_ keys removed from the default prefs
        // drop out of it too.
        host.prefs.getPrefs().edit().putString("stored_tcf_param", tcf.toString()).apply();
    }

    /** Asks the service for trigger URIs, then processes them as TaskRunnable kind 8. */
    public void fetchTriggerUris() {
        // The service call runs through send. Its result is handed back to the worker as a new
        // task rather than processed inline.
        host.getServiceClient().send("trigger URI request", service ->
                host.scheduler.post(new TaskRunnable(8, this, service.getTriggerUris(host.serviceClient.buildAppMetadata(false)))));
    }

    public Queue<TriggerUriRecord> getTriggerUriQueue() {
        return triggerUriQueue;
    }

    /** Each source's newest processed timestamp is stored so its records are not taken again. */
    public void processTriggerUris() {
        checkOnWorkerThread();
        SparseArray<Long> timestamps = host.prefs.getTriggerUriTimestamps();
        // Drains the queue until it is empty; timestamps are written back even when nothing was
        // queued.
        for (TriggerUriRecord record; (record = triggerUriQueue.poll()) != null; ) {
            host.logger.verbose.logValue(record.uri, "Processing trigger URI");
            // Long.MIN_VALUE as the fallback lets any timestamp win for a new source. With 500
            // stored and a record of 300, 500 stays.
            timestamps.put(record.source, Math.max(record.timestamp, timestamps.get(record.source, Long.MIN_VALUE)));
        }
        host.prefs.setTriggerUriTimestamps(timestamps);
    }
}
