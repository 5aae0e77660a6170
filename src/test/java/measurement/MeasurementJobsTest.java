/*
 * Robolectric tests that drive a measurement host by posting numbered TaskRunnable jobs onto its
 * scheduler thread, then checking stored preferences, FA log lines and the calls seen by a
 * recording proxy service. Each test starts from a host that start() has already initialized. The
 * manifest metadata Bundle stays attached to the package info, so later puts into meta are read by
 * the code under test mid-test. The helpers w and run block until the posted job finishes and
 * rethrow its failure, so each assertion comes after the work it checks.
 */
package measurement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import analytics.LogBridge;
import android.app.Application;
import android.app.Service;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import app.fonts.provider.ComponentAdapter;
import app.runnables.InterceptorAdapter;
import app.runnables.TaskRunnable;
import com.google.android.gms.internal.measurement.zzbr;
import com.google.android.gms.internal.measurement.zzcy;
import com.google.android.gms.internal.measurement.zzdh;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import connection.DisconnectReason;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.ExecutionException;
import jobs.JobServiceHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeasurementJobsTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Installed as the package's metadata before init and kept as the same instance, so flags put
     * into it later take effect on the next read.
     */
    Bundle meta = new Bundle();
    MeasurementHost host;
    /**
     * Filled by the proxy from service() as the method name followed by the argument array as
     * text, e.g. "sendConsentState[true]".
     */
    List<String> calls = new ArrayList<>();

    @Before
    public void start() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // Set before the host is built so that init stores it; the first test reads it back as
        // consent_settings "0-" with source "-10".
        meta.putBoolean("google_analytics_default_allow_ad_storage", false);
        host = new MeasurementHost(app, new zzdh(1L, "app", null), null);
        // Init is posted to the scheduler and awaited; repeating it on this host throws "Can't
        // initialize twice".
        run(5, new InitRequest(119002L, null), host);
    }

    void w(Runnable task) throws Exception {
        try {
            // Posts to the host's worker and blocks on the future, so the job has finished before
            // the caller's next assertion.
            host.scheduler.post(task).get();
        } catch (ExecutionException e) {
            // Unwraps the future's wrapper so tests can catch the job's own exception type, such
            // as IllegalStateException, directly.
            throw (RuntimeException) e.getCause();
        }
    }

    /**
     * The kind number selects what TaskRunnable does with argument and target; the job runs on the
     * worker via w.
     */
    void run(int kind, Object argument, Object target) throws Exception {
        w(new TaskRunnable(kind, argument, target));
    }

    static long logged(String tag, String text) {
        // Counts messages under the tag that contain text; Robolectric clears ShadowLog between
        // tests, so the counts are per test.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /** A service that records its calls. */
    MeasurementService service() {
        return (MeasurementService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MeasurementService.class},
                (p, m, a) -> {
                    // Arrays.toString renders a null argument array as "null".
                    calls.add(m.getName() + Arrays.toString(a));
                    // Boolean methods answer false and every other method answers null.
                    return m.getReturnType() == boolean.class ? false : null;
                });
    }

    String pref(String key) {
        // String.valueOf turns a missing key into "null", so present and absent values are both
        // compared as text.
        return String.valueOf(host.prefs.getPrefs().getAll().get(key));
    }

    @Test
    public void startStoresFirstOpenAndManifestConsentOnce() throws Exception {
        // start() already ran init, so the first-open flag, the start time and the manifest
        // consent are persisted before the test body runs.
        assertEquals("true", pref("has_been_opened"));
        assertEquals(host.startTime, host.prefs.firstOpenTime.get());
        assertEquals("true", pref("started"));
        assertEquals("0-", pref("consent_settings"));
        assertEquals("-10", pref("consent_source"));
        assertEquals(1, logged("FA", "App measurement initialized, version: 119002"));
        // Attaching the proxy before the kind-10 jobs lets the resulting first-open event be seen
        // as a logEvent call.
        host.serviceClient.service = service();
        run(10, true, host.frontend);
        run(10, null, host.frontend);
        // Two kind-10 jobs plus a component event still yield a single "_f" event, which the count
        // of 1 pins down.
        w(() -> ServiceClient.handleComponentEvent(host.serviceClient, null));
        assertEquals(1, calls.stream().filter(c -> c.startsWith("logEvent[auto, _f,")).count());
        try {
            // A second init with a different version still fails; the host accepts one
            // initialization.
            run(5, new InitRequest(1L, null), host);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Can't initialize twice", e.getMessage());
        }
    }

    @Test
    public void scheduledTaskHopsToWorkerAndRunsOnce() throws Exception {
        // The task snapshots this default-prefs TCF string into stored_tcf_param.
        host.prefs.getDefaultPrefs().edit().putString("IABTCF_TCString", "a").commit();
        ScheduledTask task = new ScheduledTask(host.frontend, host, 2);
        // A zero delay still goes through the main looper, so nothing runs until that looper is
        // idled.
        task.schedule(0L);
        // Idling the main looper hands the task to the worker; the empty w that follows waits for
        // the worker to finish it.
        shadowOf(Looper.getMainLooper()).idle();
        w(() -> { });
        assertEquals("{IABTCF_TCString=a}", pref("stored_tcf_param"));
        assertEquals(0L, task.scheduledTime);
        host.prefs.getDefaultPrefs().edit().putString("IABTCF_TCString", "b").commit();
        // Running the same task again after the string became "b" leaves the stored snapshot at
        // "a".
        run(3, host, task);
        assertEquals("{IABTCF_TCString=a}", pref("stored_tcf_param"));
    }

    @Test
    public void referrerLogsNullResponseThenThrows() throws Exception {
        // A referrer stub that answers every request with null.
        zzbr referrer = request -> null;
        ReferrerRequest request = new ReferrerRequest(host.frontend, "pkg");
        try {
            // This TaskRunnable form takes the request, the referrer, and the request again as its
            // target.
            w(new TaskRunnable(request, referrer, request));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Unexpected call on client side", e.getMessage());
        }
        // The null response is logged once before the exception escapes.
        assertEquals(1, logged("FA", "Install Referrer Service returned a null response"));
    }

    @Test
    public void conditionalPropertiesNeedMetadataAndQueuedTasksRun() throws Exception {
        ServiceCore core = new ServiceCore(host);
        // The bridge forwards conditional-property jobs to core.
        ServiceBridge bridge = new ServiceBridge(core);
        // Without AppMetadata registered for "id", the property is dropped.
        run(6, new ConditionalProperty("id", new AbstractMap.SimpleEntry<>("p", "v")), bridge);
        assertTrue(core.conditionalProperties.isEmpty());
        core.appMetadata.put("id", new AppMetadata());
        run(6, new ConditionalProperty("id", new AbstractMap.SimpleEntry<>("p", "v")), bridge);
        // Stored under app id and property name joined by "/", here "id/p".
        assertEquals("v", core.conditionalProperties.get("id/p").attribute.getValue());
        // A null value removes the stored entry instead of storing null.
        run(6, new ConditionalProperty("id", new AbstractMap.SimpleEntry<>("p", null)), bridge);
        assertTrue(core.conditionalProperties.isEmpty());
        List<String> ran = new ArrayList<>();
        // Kind 17 runs the runnable at once on the worker rather than leaving it in pendingTasks.
        run(17, core, (Runnable) () -> ran.add("task"));
        assertEquals(Arrays.asList("task"), ran);
        assertTrue(core.pendingTasks.isEmpty());
    }

    @Test
    public void overrideKeyResetsIdsOnlyWhenChanged() throws Exception {
        // Each row is an override key and the expected id after the job: repeating "a" keeps the
        // id, while switching to "b" clears it and then going from "b" to null clears it again.
        for (String[] step : new String[][] {{"a", "kept"}, {"a", "kept"}, {"b", null}, {null, null}}) {
            // The id is restored to "kept" before each step so that a reset shows up as null.
            if (host.frontend.appInstanceId.get() == null) {
                host.frontend.appInstanceId.set("kept");
            }
            run(7, host.frontend, step[0]);
            assertEquals(step[1], host.frontend.appInstanceId.get());
        }
    }

    @Test
    public void triggerUrisNewerThanStoredAreProcessed() throws Exception {
        // Source 1 is stored with timestamp 100; the write runs on the worker, as the job that
        // reads it does.
        w(() -> host.prefs.getPrefs().edit().putString("trigger_uri_timestamps", "1=100").commit());
        // For source 1 only URIs newer than 100 are processed, so "old" (100) is skipped and "new"
        // (150) is taken; source 2 has no stored entry, so "other" at 10 is taken.
        run(8, host.frontend, Arrays.asList(new TriggerUriRecord("old", 100L, 1), new TriggerUriRecord("new", 150L, 1),
                new TriggerUriRecord("other", 10L, 2)));
        // Each source keeps its newest processed timestamp: 1=150, 2=10.
        assertEquals("1=150,2=10", pref("trigger_uri_timestamps"));
        assertEquals(0, logged("FA", "old"));
        assertEquals(1, logged("FA", "Processing trigger URI: other"));
        assertTrue(host.frontend.getTriggerUriQueue().isEmpty());
    }

    @Test
    public void sessionIdOnlyWithConsentAndLiveSession() throws Exception {
        List<Bundle> results = new ArrayList<>();
        zzcy receiver = results::add;
        // Starting the session timer makes the session live, so the first query returns the stored
        // session id under "r".
        w(host.sessions.timer::start);
        run(9, receiver, host.frontend);
        // A last-active time of 0 ends the session, so the second query gets null.
        host.prefs.lastActiveTime.set(0L);
        run(9, receiver, host.frontend);
        w(host.sessions.timer::start);
        EnumMap<ConsentType, ConsentStatus> denied = new EnumMap<>(ConsentType.class);
        denied.put(ConsentType.ANALYTICS_STORAGE, ConsentStatus.DENIED);
        // Even with a restarted session, denied analytics storage from source -20 makes the third
        // query get null.
        w(() -> host.frontend.updateConsent(new ConsentSettings(denied, -20), false));
        run(9, receiver, host.frontend);
        assertEquals(host.prefs.sessionId.get(), results.get(0).getLong("r"));
        assertEquals(Arrays.asList(null, null), results.subList(1, 3));
        assertEquals(8, host.getCollectionState());
    }

    @Test
    public void measurementEnabledAndDmaConsentPrecedence() throws Exception {
        assertEquals(0, host.getCollectionState());
        // Turning measurement off moves the collection state from 0 to 3.
        run(10, false, host.frontend);
        assertEquals(3, host.getCollectionState());
        // Stored as source and flag joined by ";", so source 10 with true gives "10;1".
        run(11, new DmaConsent(true, 10, null, null), host.frontend);
        assertEquals("10;1", pref("dma_consent_settings"));
        // Source 30 is a larger number than the stored 10 and is refused as lower precedence; the
        // stored value stays.
        run(11, new DmaConsent(false, 30, null, null), host.frontend);
        assertEquals("10;1", pref("dma_consent_settings"));
        assertEquals(1, logged("FA", "Lower precedence consent source ignored, proposed source: 30"));
    }

    @Test
    public void interceptorIsSetOnce() throws Exception {
        AppMeasurementDynamiteService dynamite = new AppMeasurementDynamiteService(host);
        InterceptorAdapter first = new InterceptorAdapter(null);
        // Setting the same instance twice is accepted; only a different interceptor is refused.
        run(12, first, dynamite);
        run(12, first, dynamite);
        assertSame(first, host.frontend.eventInterceptor);
        try {
            run(12, new InterceptorAdapter(null), dynamite);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("EventInterceptor already set.", e.getMessage());
        }
    }

    @Test
    public void currentScreenAndConnectionEvents() throws Exception {
        ServiceClient client = host.serviceClient;
        // With no service bound, the screen update fails and is logged.
        run(13, new ScreenInfo(4L, "home", "Main"), client);
        assertEquals(1, logged("FA", "Failed to send current screen to service"));
        // A consent state sent while disconnected reaches no service yet; it shows up later, after
        // the connection.
        w(() -> client.sendConsentState(true));
        assertTrue(calls.isEmpty());
        client.service = service();
        // The connection event flushes in order: stored consent first, then the queued consent
        // state. The screen update after it carries the app package name as its last argument.
        run(14, new ComponentName(app, "S"), new ServiceConnectionHandler(client));
        run(13, new ScreenInfo(4L, "home", "Main"), client);
        assertEquals(Arrays.asList("sendConsent[0, 0-]", "sendConsentState[true]", "setCurrentScreen[4, home, Main, " + app.getPackageName() + "]"), calls);
        // A successful call stamps lastServiceCallMillis.
        assertTrue(client.lastServiceCallMillis > 0);
    }

    @Test
    public void disconnectIsDelayedOnlyFor7777WithFlagOn() throws Exception {
        ServiceConnectionHandler handler = new ServiceConnectionHandler(host.serviceClient);
        host.serviceClient.service = service();
        // With the flag unset, reason 7777 disconnects at once and clears the service.
        run(15, new DisconnectReason(7777), handler);
        assertNull(host.serviceClient.service);
        assertEquals(1, logged("FA", "Disconnected from device MeasurementService"));
        // Read live from meta, so the flag applies to the disconnects that follow.
        meta.putBoolean("measurement.delayed_reconnect", true);
        // Other reasons still disconnect at once with the flag on.
        run(15, new DisconnectReason(1), handler);
        assertEquals(2, logged("FA", "Disconnected from device MeasurementService"));
        // Reason 7777 with the flag on defers the disconnect, so the count stays at 2.
        run(15, new DisconnectReason(7777), handler);
        assertEquals(2, logged("FA", "Disconnected from device MeasurementService"));
        // Polls up to 100 times, 100 ms apart (about 10 s), draining the worker each round until
        // the deferred disconnect logs.
        for (int i = 0; i < 100 && logged("FA", "Disconnected from device MeasurementService") < 3; i++) {
            Thread.sleep(100L);
            w(() -> { });
        }
        assertEquals(3, logged("FA", "Disconnected from device MeasurementService"));
    }

    /**
     * Service that only counts jobFinished calls, used as the JobOwner behind a JobServiceHelper.
     */
    static class JobService extends Service implements JobOwner {
        int finished;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void jobFinished(JobParameters params) {
            finished++;
        }
    }

    @Test
    public void jobFinishedReachesService() throws Exception {
        JobService service = new JobService();
        // Run directly on the test thread rather than posted to the scheduler.
        new TaskRunnable(16, new JobServiceHelper(service), null).run();
        assertEquals(1, service.finished);
    }

    @Test
    public void screenViewLinkAndExpiry() throws Exception {
        ComponentAdapter adapter = host.frontend.sessionAdapter;
        Bundle params = new Bundle();
        // An empty parameter bundle records nothing.
        w(() -> adapter.recordScreenView(new Bundle(), ""));
        assertFalse(adapter.hasSessionData());
        assertFalse(adapter.isSessionExpired());
        params.putString("a", "1");
        // An empty origin is written as "auto"; the link is the origin, "?", then the parameters
        // as a query.
        w(() -> adapter.recordScreenView(params, ""));
        assertEquals("auto?a=1", pref("last_link"));
        w(() -> adapter.recordScreenView(params, "app"));
        assertEquals("app?a=1", pref("last_link"));
        assertTrue(adapter.hasSessionData());
        assertFalse(adapter.isSessionExpired());
        // A negative expiry, read live from meta, makes the stored link expired at once.
        meta.putInt("measurement.link_expiry", -1);
        assertTrue(adapter.isSessionExpired());
        // A new host sharing the app's preferences runs init, which discards the expired link, so
        // the first host's adapter then reports no data.
        MeasurementHost again = new MeasurementHost(app, new zzdh(1L, "app", null), null);
        again.scheduler.post(new TaskRunnable(5, new InitRequest(1L, null), again)).get();
        assertFalse(adapter.hasSessionData() || host.prefs.lastLink.read() != null);
    }

    @Test
    public void eventHookLogsErrorEventUnderAuto() throws Exception {
        host.serviceClient.service = service();
        ComponentAdapter adapter = new ComponentAdapter(host.frontend);
        Bundle params = new Bundle();
        params.putString("k", "v");
        // An empty origin is reported as an "_err" event under "auto"; the logEvent call happens
        // on the worker, so w drains it before the check.
        adapter.onEvent("", "ignored", params);
        w(() -> { });
        assertTrue(calls.get(0), calls.get(0).startsWith("logEvent[auto, _err, Bundle[{k=v}], "));
        // A non-empty origin such as "app" is refused.
        assertThrows(IllegalStateException.class, () -> adapter.onEvent("app", "e", params));
    }

    @Test
    public void logBridgeRoutesLevelsToChannels() {
        ComponentAdapter adapter = new ComponentAdapter(new LogBridge(host));
        List<Object> one = Arrays.asList((Object) "x");
        // Arguments are level, format, argument list, then two flags that add "-SVC" and "-INT" to
        // the tag.
        adapter.zza(1, "e", new ArrayList<>(one), false, false);
        adapter.zza(2, "w", new ArrayList<>(Arrays.asList("x", "y")), true, false);
        adapter.zza(2, "iw", new ArrayList<>(), false, true);
        adapter.zza(4, "i", new ArrayList<>(Arrays.asList("x", "y", "z")), false, false);
        adapter.zza(5, "d", new ArrayList<>(Arrays.asList("x", "y", "z", "q")), false, false);
        adapter.zza(5, "sd", new ArrayList<>(one), true, false);
        adapter.zza(5, "id", new ArrayList<>(one), false, true);
        adapter.zza(3, "v", new ArrayList<>(one), false, false);
        List<String> seen = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("FA")) {
                seen.add(item.type + item.tag + ":" + item.msg);
            }
        }
        // Levels map to Android priorities: 1 to ERROR (6), 2 to WARN (5), 4 to INFO (4), 5 to
        // DEBUG (3), 3 to VERBOSE (2). Up to three arguments follow ": " joined by ", "; with four
        // or none, only the format prints. Only the last eight entries are compared because host
        // startup writes FA logs too.
        assertEquals(Arrays.asList("6FA:e: x", "5FA-SVC:w: x, y", "5FA-INT:iw", "4FA:i: x, y, z", "3FA:d", "3FA-SVC:sd: x",
                "3FA-INT:id: x", "2FA:v: x"), seen.subList(seen.size() - 8, seen.size()));
    }

    @Test
    public void responsesReachTheServiceCore() {
        ComponentAdapter adapter = new ComponentAdapter(new ServiceCore(host));
        // A 204 with a 3-byte body logs success with the byte count 3; a 500 logs the status and
        // the null error.
        adapter.onResponse("u", 204, null, new byte[3], null);
        adapter.onResponse("u", 500, null, null, null);
        assertEquals(1, logged("FA", "Upload succeeded. url, bytes: u, 3"));
        assertEquals(1, logged("FA", "Upload failed. url, status, error: u, 500, null"));
    }

    @Test
    public void consentCodesDecodeSingleCharacters() {
        // Only "1" and "0" map to granted and denied; each other code in the loop, including null
        // and "10", gives uninitialized.
        assertSame(ConsentStatus.GRANTED, ComponentAdapter.fromCode("1").wrapped);
        assertSame(ConsentStatus.DENIED, ComponentAdapter.fromCode("0").wrapped);
        for (String code : new String[] {"-", "x", null, "", "10"}) {
            assertSame(ConsentStatus.UNINITIALIZED, ComponentAdapter.fromCode(code).wrapped);
        }
        // A round trip keeps only the source and the boolean: 20 with false gives "20;0", and the
        // other fields are not in the text.
        assertEquals("20;0", DmaConsent.parse(new DmaConsent(false, 20, true, "p").serialized).serialized);
    }
}
