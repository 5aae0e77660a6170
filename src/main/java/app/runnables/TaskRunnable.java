/*
 * Runs one of many deferred jobs, chosen by an integer kind and performed on two untyped slots,
 * argument and target, that the constructor fills and run() casts to whatever that kind expects.
 * The jobs are: font callbacks, draining a bounded task queue, the measurement startup sequence,
 * consent and session queries, service connect and disconnect handling, billing timeout replies,
 * and unregistering a network callback. Passing the wrong object types for a kind compiles fine
 * and only fails with a ClassCastException once run() executes. Case 2 is the only branch that
 * reassigns a slot, and it does so to reuse this same instance for the next queued task.
 */
package app.runnables;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.fonts.provider.ComponentAdapter;

import billing.BillingArgs;
import billing.BillingConnection;
import billing.BillingOutcome;
import billing.BillingResults;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzbr;
import com.google.android.gms.internal.measurement.zzcy;
import com.google.android.gms.internal.measurement.zzdh;
import com.google.android.gms.internal.measurement.zzih;
import com.google.android.gms.internal.measurement.zzqr;
import com.google.android.gms.internal.play_billing.zzco;
import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import connection.DisconnectReason;

import contexts.EmptyContext;

import dispatch.BoundedDispatcher;

import dispatchers.TaskDispatcher;

import errors.BillingErrors;

import exceptions.ExceptionHandling;

import fontrequest.FontRequestHolder;

import health.HealthMonitor;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jobs.JobServiceHelper;

import listeners.BillingCallback;

import measurement.AppIdResolver;
import measurement.AppIdentity;
import measurement.AppMetadata;
import measurement.AppMetadataTask;
import measurement.AppReceiver;
import measurement.ConditionalProperty;
import measurement.ConsentSettings;
import measurement.ConsentStatus;
import measurement.ConsentTask;
import measurement.ConsentType;
import measurement.DmaConsent;
import measurement.EventInterceptor;
import measurement.Flag;
import measurement.Flags;
import measurement.InitRequest;
import measurement.JobOwner;
import measurement.LocalStore;
import measurement.LogChannel;
import measurement.Logger;
import measurement.LongPreference;
import measurement.MeasurementConfig;
import measurement.MeasurementHost;
import measurement.MeasurementModule;
import measurement.MeasurementPrefs;
import measurement.MeasurementService;
import measurement.MeasurementUtils;
import measurement.ReferrerRequest;
import measurement.SafeValue;
import measurement.ScheduledRunnable;
import measurement.ScheduledTask;
import measurement.ScionComponent;
import measurement.ScionFrontend;
import measurement.ScreenInfo;
import measurement.ServiceBridge;
import measurement.ServiceClient;
import measurement.ServiceConnectionHandler;
import measurement.ServiceCore;
import measurement.SessionManager;
import measurement.TaskOwner;
import measurement.TcfPreferenceListener;
import measurement.TriggerUriRecord;
import measurement.UploadScheduler;
import measurement.WorkerScheduler;

import netcallbacks.NetworkListener;

import network.NetworkMonitor;

import prefs.StringPreference;

import purchases.PurchasesCallback;

import support.ReceiverCompat;

import tasks.TaskError;

import threading.ThreadChecks;

import typeface.TypefaceCallback;

import wrappers.InstantAppCheck;
import wrappers.PackageWrapper;

/**
 * One instance performs exactly one job per run() call, except kinds 2 and 3, which can post this
 * same instance again to continue or move work off the main thread.
 */
public final class TaskRunnable implements Runnable {

    /**
     * Picks the run() branch: 0 through 28 each have their own case, and every other value falls
     * to the default branch, which unregisters a network callback.
     */
    public final int kind;
    /**
     * Left non-final because the queue-draining branch overwrites it with each next task before
     * posting this instance again.
     */
    public Object argument;
    /**
     * Second slot; several kinds keep the receiver of the result here, such as a callback, a
     * frontend or a host.
     */
    public final Object target;

    /**
     * Kind 11: the stored DMA consent is replaced only when the proposed source may override the
     * stored one. The new value is then pushed to the measurement service by one of two routes,
     * depending on whether the service client supports DMA consent directly.
     */
    private void applyDmaConsent() {
        ScionComponent component = (ScionFrontend) this.target;
        MeasurementHost host = component.host;
        MeasurementPrefs prefs = host.prefs;
        // Prefs must be initialized and accessed on the worker thread before reading; both checks
        // come before any read.
        MeasurementHost.requireInitialized(prefs);
        prefs.checkOnWorkerThread();
        // When nothing is stored yet the key is missing and parse receives null, so the precedence
        // test below compares against whatever source that default yields.
        DmaConsent stored = DmaConsent.parse(prefs.getPrefs().getString("dma_consent_settings", null));
        DmaConsent proposed = (DmaConsent) this.argument;
        int storedSource = stored.source;
        int proposedSource = proposed.source;
        Logger logger = host.logger;
        // Argument order matters: proposed source first, stored source second. A refusal leaves
        // both storage and the service untouched.
        if (!ConsentSettings.canOverride(proposedSource, storedSource)) {
            MeasurementHost.requireCreated(logger);
            logger.info.logValue(proposedSource, "Lower precedence consent source ignored, proposed source");
            return;
        }

        SharedPreferences.Editor editor = prefs.getPrefs().edit();
        editor.putString("dma_consent_settings", proposed.serialized);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // later reads on this process already see the new settings.
        editor.apply();
        MeasurementHost.requireCreated(logger);
        logger.verbose.logValue(proposed, "Setting DMA consent(FE)");
        MeasurementHost componentHost = component.host;
        // Clients without direct DMA support get a full app-metadata refresh instead, and only
        // when canUpdateConsent allows it; otherwise nothing is sent after storing.
        if (!componentHost.getServiceClient().supportsDmaConsent()) {
            ServiceClient client = componentHost.getServiceClient();
            client.checkOnWorkerThread();
            client.checkInitialized();
            if (client.canUpdateConsent()) {
                AppMetadata metadata = client.buildAppMetadata(false);
                client.runOnService(new AppMetadataTask(client, metadata, 4));
            }
            return;
        }
        // With direct support, a ConsentTask is queued on the service; the checks mirror the other
        // path so both routes run on the worker thread after initialization.
        ServiceClient client = componentHost.getServiceClient();
        client.checkOnWorkerThread();
        client.checkInitialized();
        client.runOnService(new ConsentTask(client, 1));
    }

    /**
     * Kind 13: pushes the current screen to a bound service. With no service connected the update
     * is logged and dropped, with no retry and no queueing.
     */
    private void sendCurrentScreen() {
        ServiceClient client = (ServiceClient) this.target;
        MeasurementService service = client.service;
        MeasurementHost host = client.host;
        if (service == null) {
            Logger logger = host.logger;
            MeasurementHost.requireCreated(logger);
            logger.error.log("Failed to send current screen to service");
            return;
        }

        try {
            ScreenInfo screen = (ScreenInfo) this.argument;
            // A null screen is sent as id 0 with null name and class, so the service receives an
            // explicit empty screen rather than nothing.
            if (screen == null) {
                service.setCurrentScreen(0L, null, null, host.context.getPackageName());
            } else {
                service.setCurrentScreen(screen.screenId, screen.screenName, screen.screenClass, host.context.getPackageName());
            }

            // Reached only after a successful remote call; a RemoteException skips it and is
            // logged instead.
            client.onServiceCall();
        } catch (RemoteException e) {
            Logger logger = client.host.logger;
            MeasurementHost.requireCreated(logger);
            logger.error.logValue(e, "Failed to send current screen to the service");
        }

    }

    /**
     * Kind 14: passes the connected ComponentName straight to the client's static handler, which
     * owns all reconnection bookkeeping.
     */
    private void onServiceConnected() {
        ServiceClient.handleComponentEvent(((ServiceConnectionHandler) this.target).client, (ComponentName) this.argument);
    }

    /**
     * Kind 15: reacts to the service dropping, either by scheduling a delayed reconnect or by
     * letting the client handle the loss at once.
     */
    private void onServiceDisconnected() {
        ServiceClient client = ((ServiceConnectionHandler) this.target).client;
        // Cleared first so that any call made while the reconnect is pending sees no service and
        // takes its logging or fallback path.
        client.service = null;
        // The delayed path needs both the flag and a disconnect reason code of exactly 7777; any
        // other code, or the flag off, goes straight to handleDisconnect.
        if (client.host.config.isEnabled(null, Flags.delayedReconnect) && ((DisconnectReason) this.argument).code == 7777) {
            // The single-thread executor is created once and kept on the client, so repeated
            // disconnects reuse it instead of spawning new pools.
            if (client.retryExecutor == null) {
                client.retryExecutor = Executors.newScheduledThreadPool(1);
            }

            // The delay comes from the reconnectDelay flag in milliseconds. The scheduled work is
            // a ChainedRunnable built from this instance with 5.
            client.retryExecutor.schedule(new ChainedRunnable(this, 5), ((Long) Flags.reconnectDelay.get(null)).longValue(), TimeUnit.MILLISECONDS);
        } else {
            client.handleDisconnect();
        }

    }

    /**
     * Kind 16: tells the owning job service that the job in target is finished; argument holds the
     * helper whose service is the JobOwner.
     */
    private void finishJob() {
        Log.v("FA", "[sgtm] AppMeasurementJobService processed last Scion upload request.");
        ((JobOwner) ((JobServiceHelper) this.argument).service).jobFinished((JobParameters) this.target);
    }

    /**
     * Kind 17: appends the runnable in target to the core's pending list, then asks the core to
     * run what is pending, after making sure the core is started and on the worker thread.
     */
    private void enqueueRunnable() {
        ServiceCore core = (ServiceCore) this.argument;
        core.ensureStarted();
        core.getScheduler().checkOnWorkerThread();
        // The list is created lazily on first use, so a core that never gets a task keeps it null.
        if (core.pendingTasks == null) {
            core.pendingTasks = new ArrayList<>();
        }

        // Added before runPendingTasks so this task is included in the same pass.
        core.pendingTasks.add((Runnable) this.target);
        core.runPendingTasks();
    }

    /**
     * Kind 18: reports the shared timeout outcome to the callback, after recording the failure
     * with the connection. Each timeout helper passes 24 first and its own second number, here 9,
     * so keep these distinct when adding one.
     */
    private void notifyPurchaseResult() {
        BillingConnection connection = (BillingConnection) this.argument;
        Objects.requireNonNull(connection);
        BillingOutcome timeout = BillingResults.timeout;
        connection.recordFailure(24, 9, timeout);
        ((BillingCallback) this.target).onPurchaseResult(timeout, zzco.zzl());
    }

    /**
     * Kind 19: hands the callback and timeout outcome to the connection's async timeout handler
     * with 24 and a null extra, instead of calling the callback directly.
     */
    private void notifyAsync() {
        BillingConnection connection = (BillingConnection) this.argument;
        Objects.requireNonNull(connection);
        connection.handleAsyncTimeout((BillingCallback) this.target, BillingResults.timeout, 24, null);
    }

    /**
     * Kind 20: watchdog for a billing task. If the future is still running it is cancelled with
     * interruption, and then the optional fallback runnable in target runs.
     */
    private void cancelTimedTask() {
        Future future = (Future) this.argument;
        // A cancelled future also reports isDone, so the body is reached only for a task that is
        // still in progress; a finished task never triggers the fallback.
        if (!future.isDone()) {
            if (!future.isCancelled()) {
                future.cancel(true);
                zze.zzl("BillingClient", "Async task is taking too long, cancel it!");
                // A null target is allowed and simply means no fallback; the cancellation still
                // happens.
                Runnable runnable = (Runnable) this.target;
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Kind 21: records the timeout with second number 4, then fails the callback's completion with
     * the error mapped from that timeout, rather than invoking a listener method.
     */
    private void deliverResult() {
        BillingConnection connection = (BillingConnection) this.argument;
        Objects.requireNonNull(connection);
        BillingOutcome timeout = BillingResults.timeout;
        connection.recordFailure(24, 4, timeout);
        BillingCallback callback = (BillingCallback) this.target;
        TaskError error = BillingErrors.toError(timeout);
        callback.completion.fail(error);
    }

    /**
     * Kind 22: records the timeout with second number 11 and returns it with null details.
     */
    private void deliverSkuDetails() {
        BillingConnection connection = (BillingConnection) this.argument;
        Objects.requireNonNull(connection);
        BillingOutcome timeout = BillingResults.timeout;
        connection.recordFailure(24, 11, timeout);
        ((BillingCallback) this.target).onSkuDetails(timeout, null);
    }

    /**
     * Kind 23: records the timeout with second number 7 and answers with an empty, mutable
     * purchase list instead of null.
     */
    private void deliverPurchaseList() {
        BillingConnection connection = (BillingConnection) this.argument;
        BillingOutcome timeout = BillingResults.timeout;
        connection.recordFailure(24, 7, timeout);
        ((PurchasesCallback) this.target).onPurchases(timeout, new ArrayList<>());
    }

    /**
     * Kind 24: forwards the outcome in target to the listener registered on the broadcast manager,
     * with null purchases.
     */
    private void notifyListener() {
        BillingConnection connection = (BillingConnection) this.argument;
        BillingOutcome result = (BillingOutcome) this.target;
        // The listener is cast to ComponentAdapter, so any other listener type set here fails with
        // a ClassCastException.
        if (connection.broadcastManager.listener != null) {
            ((ComponentAdapter) connection.broadcastManager.listener).sendPurchasesUpdate(result, null);
            return;
        }

        // Without a listener the update is only logged and lost.
        zze.zzl("BillingClient", "No valid listener is set in BroadcastManager");
    }

    /**
     * Kind 25: same pattern as the async and details helpers, routed to the consume timeout
     * handler.
     */
    private void notifyConsumed() {
        BillingConnection connection = (BillingConnection) this.argument;
        Objects.requireNonNull(connection);
        connection.handleConsumeTimeout((BillingCallback) this.target, BillingResults.timeout, 24, null);
    }

    /**
     * Kind 26: records the timeout with second number 3 and passes only the outcome to the
     * callback.
     */
    private void deliverBillingConfig() {
        BillingConnection connection = (BillingConnection) this.argument;
        Objects.requireNonNull(connection);
        BillingOutcome timeout = BillingResults.timeout;
        connection.recordFailure(24, 3, timeout);
        ((BillingCallback) this.target).onBillingConfig(timeout);
    }

    /**
     * Kind 27: records the timeout with second number 13 and passes only the outcome to the
     * callback.
     */
    private void deliverPriceChange() {
        BillingConnection connection = (BillingConnection) this.argument;
        Objects.requireNonNull(connection);
        BillingOutcome timeout = BillingResults.timeout;
        connection.recordFailure(24, 13, timeout);
        ((BillingCallback) this.target).onPriceChange(timeout);
    }

    /**
     * Kind 28: routed to the connection's details timeout handler with 24 and a null extra.
     */
    private void deliverDetails() {
        BillingConnection connection = (BillingConnection) this.argument;
        Objects.requireNonNull(connection);
        connection.handleDetailsTimeout((BillingCallback) this.target, BillingResults.timeout, 24, null);
    }

    @Override
    public void run() {
        // Cases 0 to 10 and 12 run inline; the others delegate to the private helpers above.
        switch (this.kind) {
            case 0: {
                // Kind 0: the font request holder may have no callback, in which case the typeface
                // is dropped silently.
                TypefaceCallback callback = ((FontRequestHolder) this.argument).callback;
                if (callback != null) {
                    callback.onTypeface((Typeface) this.target);
                }
                break;
            }

            // Kind 1: passes target to the consumer held in argument.
            case 1:
                ((ValueConsumer) this.argument).accept(this.target);
                break;

            case 2: {
                // Runs up to 16 queued tasks in a row, then hands the worker back to the dispatcher.
                int count = 0;
                BoundedDispatcher dispatcher;
                do {
                    // Each queued task runs inside its own try block, so a throwing task is passed
                    // to the uncaught handler and the loop continues with the next one.
                    try {
                        ((Runnable) this.argument).run();
                    } catch (Throwable e) {
                        ExceptionHandling.handleUncaught(EmptyContext.instance, e);
                    }

                    dispatcher = (BoundedDispatcher) this.target;
                    // An empty queue ends the pass without posting again; the dispatcher supplies
                    // a new runnable when more work arrives.
                    Runnable next = dispatcher.nextTask();
                    if (next == null) {
                        return;
                    }

                    // Reusing this instance keeps a single worker object per pass. Example: with
                    // 20 tasks, this pass runs 16, holds the 17th here, and posts itself; the next
                    // pass runs the remaining 4 and then returns.
                    this.argument = next;
                    count += 1;
                } while (count < 16);

                TaskDispatcher delegate = dispatcher.delegate;
                Objects.requireNonNull(delegate);
                // Handing this instance back to the delegate yields the thread after 16 tasks
                // instead of monopolizing it.
                delegate.dispatch(dispatcher, this);
                break;
            }

            // Kind 3: runs a scheduled task at most once per scheduling, and never on the main
            // thread.
            case 3: {
                TaskOwner owner = (TaskOwner) this.argument;
                owner.checkReady();
                // On the main thread the same instance is posted to the owner's scheduler instead
                // of doing the work here.
                if (ThreadChecks.isMainThread()) {
                    owner.getScheduler().post(this);
                } else {
                    ScheduledRunnable pending = (ScheduledRunnable) this.target;
                    // A nonzero time means the task is still pending; it is reset to 0 before
                    // execute, so a duplicate run finds 0 and does nothing.
                    boolean scheduled = pending.scheduledTime != 0L;
                    pending.scheduledTime = 0L;
                    if (scheduled) {
                        pending.execute();
                    }
                }

                break;
            }

            // Kind 4: queries the install referrer service for this app's package on the worker
            // thread and logs a null response or any exception.
            case 4: {
                ReferrerRequest request = (ReferrerRequest) this.target;
                String packageName = request.packageName;
                MeasurementHost host = request.owner.host;
                WorkerScheduler scheduler = host.scheduler;
                MeasurementHost.requireCreated(scheduler);
                scheduler.checkOnWorkerThread();
                // The request bundle carries only the package name taken from the referrer
                // request.
                Bundle bundle = new Bundle();
                bundle.putString("package_name", packageName);
                zzbr referrerService = (zzbr) this.argument;
                try {
                    if (referrerService.zze(bundle) == null) {
                        Logger logger = host.logger;
                        MeasurementHost.requireCreated(logger);
                        logger.error.log("Install Referrer Service returned a null response");
                    }
                } catch (Exception e) {
                    // Any exception type is caught here, and only its message is logged.
                    Logger logger = host.logger;
                    MeasurementHost.requireCreated(logger);
                    String message = e.getMessage();
                    logger.error.logValue(message, "Exception occurred while retrieving the Install Referrer");
                }
                WorkerScheduler schedulerAfter = host.scheduler;
                MeasurementHost.requireCreated(schedulerAfter);
                schedulerAfter.checkOnWorkerThread();
                throw new IllegalStateException("Unexpected call on client side");
            }

            // Kind 5: the one-time measurement startup. It creates and initializes the components,
            // resolves the app identity, applies consent defaults, checks for a changed app id,
            // and schedules trigger URI fetching, all on the worker thread.
            case 5: {
                MeasurementHost host = (MeasurementHost) this.target;
                WorkerScheduler scheduler = host.scheduler;
                MeasurementHost.requireCreated(scheduler);
                scheduler.checkOnWorkerThread();
                MeasurementConfig config = host.config;
                // Startup requires the config to already have its host; a null fails here before
                // any component exists.
                Objects.requireNonNull(config.host);
                // Each component is marked created before being stored on the host, which is the
                // state the requireCreated and requireReady checks rely on later.
                MeasurementModule module = new MeasurementModule(host);
                module.markCreated();
                host.module = module;
                InitRequest request = (InitRequest) this.argument;
                zzdh initParams = request.params;
                // Without init params the identity gets version 0.
                long initVersion = initParams == null ? 0L : initParams.zza;
                AppIdentity identity = new AppIdentity(host, request.sdkVersion, initVersion);
                identity.markCreated();
                host.identity = identity;
                LocalStore localStore = new LocalStore(host);
                localStore.markCreated();
                host.localStore = localStore;
                ServiceClient serviceClient = new ServiceClient(host);
                serviceClient.markCreated();
                host.serviceClient = serviceClient;
                MeasurementUtils utils = host.utils;
                // Each component initialized below throws if it is already initialized, so running
                // this kind twice on the same host fails at this first check.
                if (utils.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                utils.checkOnWorkerThread();
                // Random id from SecureRandom: a zero draw is redrawn once, and a second zero is
                // only logged, then stored as it is.
                Random random = new SecureRandom();
                long nextLong = random.nextLong();
                if (nextLong == 0L) {
                    nextLong = random.nextLong();
                    if (nextLong == 0L) {
                        Logger logger = utils.host.logger;
                        MeasurementHost.requireCreated(logger);
                        logger.warn.log("Utils falling back to Random for random id");
                    }
                }

                utils.randomId.set(nextLong);
                MeasurementHost utilsHost = utils.host;
                // Each initialized component increments this shared counter; the total is compared
                // with expectedComponents after identity and upload setup.
                utilsHost.initializedComponents.incrementAndGet();
                utils.initialized = true;
                MeasurementPrefs prefs = host.prefs;
                if (prefs.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                // All measurement settings live in this one private preferences file; the app-id
                // change check below can clear it entirely.
                SharedPreferences sharedPreferences = prefs.host.context.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
                prefs.preferences = sharedPreferences;
                // Read before writing true, so hasBeenOpened is false only on the first start, or
                // after the file has been cleared.
                boolean hasBeenOpened = sharedPreferences.getBoolean("has_been_opened", false);
                prefs.hasBeenOpened = hasBeenOpened;
                if (!hasBeenOpened) {
                    SharedPreferences.Editor editor = prefs.preferences.edit();
                    editor.putBoolean("has_been_opened", true);
                    editor.apply();
                }
                // The flag is clamped at 0, and checkArgument then requires more than 0, so a flag
                // of 0 or below fails startup with IllegalArgumentException; for example, -5
                // becomes 0 and is rejected.
                long max = Math.max(0L, ((Long) Flags.healthMonitorInterval.get(null)).longValue());
                HealthMonitor monitor = new HealthMonitor();
                monitor.prefs = prefs;
                Preconditions.checkNotEmpty("health_monitor");
                Preconditions.checkArgument(max > 0L);
                monitor.startKey = "health_monitor:start";
                monitor.countKey = "health_monitor:count";
                monitor.valueKey = "health_monitor:value";
                monitor.interval = max;
                prefs.healthMonitor = monitor;
                prefs.host.initializedComponents.incrementAndGet();
                prefs.initialized = true;
                AppIdentity hostIdentity = host.identity;
                if (hostIdentity.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                MeasurementHost identityHost = hostIdentity.host;
                Logger identityLogger = identityHost.logger;
                MeasurementHost.requireCreated(identityLogger);
                Long bundledVersion = hostIdentity.bundledSdkVersion;
                Long dynamiteVersion = hostIdentity.dynamiteVersion;
                identityLogger.verbose.logValues("sdkVersion bundled with app, dynamiteVersion", bundledVersion, dynamiteVersion);
                Context context = identityHost.context;
                String packageName = context.getPackageName();
                PackageManager packageManager = context.getPackageManager();
                Logger logger = identityHost.logger;
                // Defaults used when the package manager or package info cannot supply real
                // values; a failed lookup gives version code Integer.MIN_VALUE.
                String versionName = "Unknown";
                String installerName = "unknown";
                int versionCode;
                String appName;
                // With no package manager, installerName stays "unknown" and the instant-app check
                // further down records 0.
                if (packageManager == null) {
                    MeasurementHost.requireCreated(logger);
                    SafeValue safeId = Logger.safeAppId(packageName);
                    logger.error.logValue(safeId, "PackageManager is null, app identity information might be inaccurate. appId");
                    versionCode = Integer.MIN_VALUE;
                    appName = "Unknown";
                    versionName = "Unknown";
                } else {
                    try {
                        // If this lookup throws, the logged error leaves installerName at its
                        // "unknown" default.
                        installerName = packageManager.getInstallerPackageName(packageName);
                    } catch (IllegalArgumentException e) {
                        MeasurementHost.requireCreated(logger);
                        SafeValue safeId = Logger.safeAppId(packageName);
                        logger.error.logValue(safeId, "Error retrieving app installer package name. appId");
                    }

                    // A null installer is stored as "manual_install", and the single package name
                    // compared on the next branch is stored as an empty string; any other name is
                    // kept.
                    if (installerName == null) {
                        installerName = "manual_install";
                    } else if ("com.android.vending".equals(installerName)) {
                        installerName = "";
                    }

                    appName = "Unknown";
                    try {
                        // Package info is looked up for this app's own package with no flags.
                        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                        if (packageInfo != null) {
                            CharSequence applicationLabel = packageManager.getApplicationLabel(packageInfo.applicationInfo);
                            // An empty or null label is stored as "Unknown".
                            if (!TextUtils.isEmpty(applicationLabel)) {
                                appName = applicationLabel.toString();
                            } else {
                                appName = "Unknown";
                            }
                            versionName = packageInfo.versionName;
                            versionCode = packageInfo.versionCode;
                        } else {
                            // A null package info is treated like a failed lookup.
                            versionCode = Integer.MIN_VALUE;
                            appName = "Unknown";
                            versionName = "Unknown";
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        MeasurementHost.requireCreated(logger);
                        SafeValue safeId = Logger.safeAppId(packageName);
                        logger.error.logValues("Error retrieving package info. appId, appName", safeId, appName);
                        // versionName keeps its "Unknown" default here because the exception comes
                        // before it is assigned.
                        versionCode = Integer.MIN_VALUE;
                    }
                }

                // installTime is always set to 0 here.
                hostIdentity.packageName = packageName;
                hostIdentity.installerName = installerName;
                hostIdentity.versionName = versionName;
                hostIdentity.versionCode = versionCode;
                hostIdentity.appName = appName;
                hostIdentity.installTime = 0L;
                Flag ignoreAdmob = Flags.ignoreAdmobAppId;
                MeasurementConfig identityConfig = identityHost.config;
                // True only when the ignore-admob flag is off, an admob app id is set on the host,
                // and the host origin is "am".
                boolean useAdmobOrigin = !identityConfig.isEnabled(null, ignoreAdmob) && !TextUtils.isEmpty(identityHost.getAdmobAppId())
                        && "am".equals(identityConfig.isEnabled(null, ignoreAdmob) ? null : identityHost.origin);
                int state = identityHost.getCollectionState();
                String resourcePackage = identityHost.resourcePackage;
                // The collection state only selects a log message and never stops startup. The
                // default label sits among the cases but still covers only values with no label of
                // their own.
                switch (state) {
                    case 0:
                        MeasurementHost.requireCreated(logger);
                        logger.verbose.log("App measurement collection enabled");
                        break;

                    case 1:
                        MeasurementHost.requireCreated(logger);
                        logger.info.log("App measurement deactivated via the manifest");
                        break;

                    // States 2, 5 and any unlisted value log both a disabled message and an
                    // internal error.
                    case 2:
                    case 5:
                    default:
                        MeasurementHost.requireCreated(logger);
                        logger.info.log("App measurement disabled");
                        MeasurementHost.requireCreated(logger);
                        logger.internalError.log("Invalid scion state in identity");
                        break;

                    case 3:
                        MeasurementHost.requireCreated(logger);
                        logger.info.log("App measurement disabled by setAnalyticsCollectionEnabled(false)");
                        break;

                    case 4:
                        MeasurementHost.requireCreated(logger);
                        logger.info.log("App measurement disabled via the manifest");
                        break;

                    case 6:
                        MeasurementHost.requireCreated(logger);
                        logger.notice.log("App measurement deactivated via resources. This method is being deprecated. Please refer to https://firebase.google.com/support/guides/disable-analytics");
                        break;

                    case 7:
                        MeasurementHost.requireCreated(logger);
                        logger.info.log("App measurement disabled via the global data collection setting");
                        break;

                    case 8:
                        MeasurementHost.requireCreated(logger);
                        logger.info.log("App measurement disabled due to denied storage consent");
                }

                // Both ids start empty, so a failed lookup below still leaves non-null strings in
                // place, unless the resource lookup assigns null.
                hostIdentity.googleAppId = "";
                hostIdentity.admobAppId = "";
                if (useAdmobOrigin) {
                    hostIdentity.admobAppId = identityHost.getAdmobAppId();
                }

                try {
                    // The google app id comes from resources in resourcePackage. An empty result
                    // is normalized to "", so identity ids are never null from this step.
                    String googleAppId = AppIdResolver.getGoogleAppId(context, resourcePackage);
                    hostIdentity.googleAppId = !TextUtils.isEmpty(googleAppId) ? googleAppId : "";
                    // With the flag off and a google id found, the admob id is read from the
                    // admob_app_id string resource, replacing the host value set above; a missing
                    // resource stores null.
                    if (!identityConfig.isEnabled(null, ignoreAdmob) && !TextUtils.isEmpty(googleAppId)) {
                        Resources resources = context.getResources();
                        int identifier = resources.getIdentifier("admob_app_id", "string",
                                TextUtils.isEmpty(resourcePackage) ? AppIdResolver.getResourcePackage(context) : resourcePackage);
                        String admobAppId;
                        // getIdentifier returns 0 when no such resource exists, which is treated
                        // the same as NotFoundException.
                        if (identifier != 0) {
                            try {
                                admobAppId = resources.getString(identifier);
                            } catch (Resources.NotFoundException e) {
                                admobAppId = null;
                            }
                        } else {
                            admobAppId = null;
                        }
                        hostIdentity.admobAppId = admobAppId;
                    }

                    // Only the enabled state logs the resolved ids, using the admob id when the
                    // google id is empty.
                    if (state == 0) {
                        MeasurementHost.requireCreated(logger);
                        logger.verbose.logValues("App measurement enabled for app package, google app id", hostIdentity.packageName,
                                TextUtils.isEmpty(hostIdentity.googleAppId) ? hostIdentity.admobAppId : hostIdentity.googleAppId);
                    }
                } catch (IllegalStateException e) {
                    // IllegalStateException from the lookup is logged; the ids keep whatever was
                    // assigned before the failure.
                    MeasurementHost.requireCreated(logger);
                    SafeValue safeId = Logger.safeAppId(packageName);
                    logger.error.logValues("Fetching Google App Id failed with exception. appId", safeId, e);
                }

                // Cleared first so a missing, empty or invalid safelist leaves the identity with
                // no safelist.
                hostIdentity.safelistedEvents = null;
                Objects.requireNonNull(identityConfig);
                Preconditions.checkNotEmpty("analytics.safelisted_events");
                BaseBundle metadata = identityConfig.getMetadata();
                MeasurementHost configHost = identityConfig.host;
                Integer resourceId;
                // The metadata entry holds a string-array resource id, not the names themselves; a
                // null bundle is logged as an error.
                if (metadata == null) {
                    Logger configLogger = configHost.logger;
                    MeasurementHost.requireCreated(configLogger);
                    configLogger.error.log("Failed to load metadata: Metadata bundle is null");
                    resourceId = null;
                } else if (metadata.containsKey("analytics.safelisted_events")) {
                    resourceId = metadata.getInt("analytics.safelisted_events");
                } else {
                    resourceId = null;
                }

                List<String> safelist;
                // A missing resource is logged and treated as no safelist.
                if (resourceId != null) {
                    try {
                        String[] stringArray = configHost.context.getResources().getStringArray(resourceId);
                        if (stringArray != null) {
                            safelist = Arrays.asList(stringArray);
                        } else {
                            safelist = null;
                        }
                    } catch (Resources.NotFoundException e) {
                        Logger configLogger = configHost.logger;
                        MeasurementHost.requireCreated(configLogger);
                        configLogger.error.logValue(e, "Failed to load string array from metadata: resource not found");
                        safelist = null;
                    }
                } else {
                    safelist = null;
                }

                // The list is only kept when it is missing or every entry is a valid event name.
                safelistCheck: {
                    if (safelist != null) {
                        // An empty list is treated like an invalid one: the break skips the
                        // assignment, so safelistedEvents stays null.
                        if (safelist.isEmpty()) {
                            MeasurementHost.requireCreated(logger);
                            logger.notice.log("Safelisted event list is empty. Ignoring");
                            break safelistCheck;
                        }
                        // Validation stops at the first invalid name, so one bad entry discards
                        // the whole list.
                        for (String eventName : safelist) {
                            MeasurementUtils identityUtils = identityHost.utils;
                            MeasurementHost.requireInitialized(identityUtils);
                            if (!identityUtils.isValidEventName("safelisted event", eventName)) {
                                break safelistCheck;
                            }
                        }
                    }
                    hostIdentity.safelistedEvents = safelist;
                }

                // Stored as 1 or 0 rather than a boolean.
                if (packageManager != null) {
                    hostIdentity.instantApp = InstantAppCheck.isInstantApp(context) ? 1 : 0;
                } else {
                    hostIdentity.instantApp = 0;
                }

                hostIdentity.host.initializedComponents.incrementAndGet();
                hostIdentity.initialized = true;
                // The upload scheduler is created, stored on the host and initialized in one step;
                // unlike the earlier components, it is created here instead of at the start.
                UploadScheduler uploadScheduler = new UploadScheduler(host);
                uploadScheduler.markCreated();
                host.uploadScheduler = uploadScheduler;
                if (uploadScheduler.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                // Looks up the platform JobScheduler system service for later upload scheduling.
                uploadScheduler.jobScheduler = (JobScheduler) uploadScheduler.host.context.getSystemService("jobscheduler");
                uploadScheduler.host.initializedComponents.incrementAndGet();
                uploadScheduler.initialized = true;
                Logger hostLogger = host.logger;
                MeasurementHost.requireCreated(hostLogger);
                config.getSdkVersion();
                Long sdkVersion = 119002L;
                LogChannel info = hostLogger.info;
                info.logValue(sdkVersion, "App measurement initialized, version");
                MeasurementHost.requireCreated(hostLogger);
                info.log("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
                // Debug instructions are logged only when no app id override is set; isDebugTarget
                // decides between the disable message and the enable command.
                String debugAppId = identity.getDebugAppId();
                if (TextUtils.isEmpty(host.appIdOverride)) {
                    if (utils.isDebugTarget(debugAppId, config.debugPackage)) {
                        MeasurementHost.requireCreated(hostLogger);
                        info.log("Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.");
                    } else {
                        MeasurementHost.requireCreated(hostLogger);
                        info.log("To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app " + debugAppId);
                    }
                }

                MeasurementHost.requireCreated(hostLogger);
                LogChannel debug = hostLogger.debug;
                debug.log("Debug-level message logging enabled");
                // A mismatch between expected and counted components is only logged; startup
                // continues.
                int expected = host.expectedComponents;
                AtomicInteger initializedCount = host.initializedComponents;
                int initialized = initializedCount.get();
                LogChannel error = hostLogger.error;
                if (expected != initialized) {
                    MeasurementHost.requireCreated(hostLogger);
                    error.logValues("Not all components initialized", host.expectedComponents, initializedCount.get());
                }

                // The host is marked started before the remaining steps, so the consent, upload
                // and trigger work below runs on a started host.
                host.started = true;
                WorkerScheduler hostScheduler = host.scheduler;
                MeasurementHost.requireCreated(hostScheduler);
                hostScheduler.checkOnWorkerThread();
                Flag clientUpload = Flags.clientUpload;
                boolean uploadEligible;
                // Upload eligibility needs both the clientUpload flag and the scheduler reporting
                // CLIENT_UPLOAD_ELIGIBLE.
                if (config.isEnabled(null, clientUpload)) {
                    MeasurementHost.requireNotNull(host.uploadScheduler);
                    uploadEligible = host.uploadScheduler.getUploadEligibility() == zzih.CLIENT_UPLOAD_ELIGIBLE;
                } else {
                    uploadEligible = false;
                }

                zzqr.zzb();
                // Trigger URIs count as supported only when the flag is on and utils reports mode
                // 1.
                boolean triggerUrisSupported = false;
                if (config.isEnabled(null, Flags.triggerUris)) {
                    utils.checkOnWorkerThread();
                    triggerUrisSupported = utils.getTriggerUriMode() == 1L;
                }

                // The app receiver is registered once here if either feature applies; neither
                // applying means no receiver at all.
                if (triggerUrisSupported || uploadEligible) {
                    utils.checkOnWorkerThread();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                    // The batches action is added only with clientUpload on, even when only the
                    // trigger URI feature caused the registration.
                    if (utilsHost.config.isEnabled(null, clientUpload)) {
                        intentFilter.addAction("com.google.android.gms.measurement.BATCHES_AVAILABLE");
                    }

                    AppReceiver receiver = new AppReceiver(utilsHost);
                    // Registered as exported, so broadcasts from other apps can reach it.
                    ReceiverCompat.registerReceiver(utilsHost.context, receiver, intentFilter, Context.RECEIVER_EXPORTED);
                    Logger utilsLogger = utilsHost.logger;
                    MeasurementHost.requireCreated(utilsLogger);
                    utilsLogger.debug.log("Registered app receiver");
                    // An upload is scheduled only for the client-upload case, after the configured
                    // delay.
                    if (uploadEligible) {
                        MeasurementHost.requireNotNull(host.uploadScheduler);
                        host.uploadScheduler.scheduleUpload((Long) Flags.uploadDelay.get(null));
                    }
                }

                // Starts from the stored consent. A manifest default or an init-params consent
                // replaces it below when its source may override the stored consent_source, which
                // defaults to 100 when absent.
                ConsentSettings consent = prefs.getConsent();
                ConsentStatus adStorage = config.getConsentDefault("google_analytics_default_allow_ad_storage", false);
                ConsentStatus analyticsStorage = config.getConsentDefault("google_analytics_default_allow_analytics_storage", false);
                ConsentStatus uninitialized = ConsentStatus.UNINITIALIZED;
                ConsentType analyticsType = ConsentType.ANALYTICS_STORAGE;
                zzdh params = request.params;
                ScionFrontend frontend = host.frontend;
                ConsentSettings override = null;
                // Manifest defaults win, with source -10, if either storage default is set.
                // Example: ad_storage granted and analytics unset still builds an override
                // carrying both values.
                if ((adStorage != uninitialized || analyticsStorage != uninitialized) && ConsentSettings.canOverride(-10, prefs.getPrefs().getInt("consent_source", 100))) {
                    EnumMap enumMap = new EnumMap<>(ConsentType.class);
                    enumMap.put(ConsentType.AD_STORAGE, adStorage);
                    enumMap.put(analyticsType, analyticsStorage);
                    override = new ConsentSettings(enumMap, -10);
                } else {
                    // With no manifest default but a gmp app id, stored sources 0, 30, 10 or 40
                    // get a source -10 consent with false as the second argument instead of an
                    // override.
                    int source = consent.source;
                    if (!TextUtils.isEmpty(host.getIdentity().getGmpAppId())
                            && (source == 0 || source == 30 || source == 10 || source == 40)) {
                        MeasurementHost.requireReady(frontend);
                        frontend.updateConsent(new ConsentSettings(-10), false);
                    } else if (!config.isEnabled(null, Flags.ignoreAdmobAppId) && TextUtils.isEmpty(host.getIdentity().getGmpAppId()) && params != null) {
                        Bundle paramsBundle = params.zzg;
                        if (paramsBundle != null && ConsentSettings.canOverride(30, prefs.getPrefs().getInt("consent_source", 100))) {
                            ConsentSettings fromParams = ConsentSettings.fromBundle(30, paramsBundle);
                            for (ConsentStatus status : fromParams.statuses.values()) {
                                if (status != uninitialized) {
                                    override = fromParams;
                                    break;
                                }
                            }
                        }
                    }
                }

                // An override is written with true and also replaces the local consent, so
                // applyStoredConsent sees the new value.
                if (override != null) {
                    MeasurementHost.requireReady(frontend);
                    frontend.updateConsent(override, true);
                    consent = override;
                }

                MeasurementHost.requireReady(frontend);
                frontend.applyStoredConsent(consent);
                prefs.checkOnWorkerThread();
                // The DMA source is read separately from ordinary consent and decides which DMA
                // default can still apply.
                int dmaSource = DmaConsent.parse(prefs.getPrefs().getString("dma_consent_settings", null)).source;
                ConsentStatus adPersonalization = config.getConsentDefault("google_analytics_default_allow_ad_personalization_signals", true);
                LogChannel verbose = hostLogger.verbose;
                // The ad personalization default is only logged here; it is not applied.
                if (adPersonalization != uninitialized) {
                    MeasurementHost.requireCreated(hostLogger);
                    verbose.logValue(adPersonalization, "Default ad personalization consent from Manifest");
                }

                ConsentStatus adUserData = config.getConsentDefault("google_analytics_default_allow_ad_user_data", true);
                MeasurementHost frontendHost = frontend.host;
                // DMA defaults follow the same precedence: the manifest ad_user_data default with
                // source -10 first, then a blank source -10 consent for gmp apps whose DMA source
                // is 0 or 30, then the init params.
                if (adUserData != uninitialized && ConsentSettings.canOverride(-10, dmaSource)) {
                    MeasurementHost.requireReady(frontend);
                    EnumMap enumMap = new EnumMap<>(ConsentType.class);
                    enumMap.put(ConsentType.AD_USER_DATA, adUserData);
                    frontend.updateDmaConsent(new DmaConsent(enumMap, -10, null, null), true);
                } else if (!TextUtils.isEmpty(host.getIdentity().getGmpAppId()) && (dmaSource == 0 || dmaSource == 30)) {
                    MeasurementHost.requireReady(frontend);
                    frontend.updateDmaConsent(new DmaConsent((Boolean) null, -10, (Boolean) null, (String) null), true);
                } else {
                    // Only the first init-params status that is set triggers the update, and the
                    // break stops the loop after one call.
                    if (TextUtils.isEmpty(host.getIdentity().getGmpAppId()) && params != null) {
                        Bundle paramsBundle = params.zzg;
                        if (paramsBundle != null && ConsentSettings.canOverride(30, dmaSource)) {
                            DmaConsent fromParams = DmaConsent.fromBundle(30, paramsBundle);
                            for (ConsentStatus status : fromParams.statuses.values()) {
                                if (status != uninitialized) {
                                    MeasurementHost.requireReady(frontend);
                                    frontend.updateDmaConsent(fromParams, true);
                                    break;
                                }
                            }
                        }
                    }

                    // allow_personalized_ads is set as a user property from the init params only
                    // when no preference value is stored yet, so an existing choice is kept.
                    if (TextUtils.isEmpty(host.getIdentity().getGmpAppId()) && params != null) {
                        Bundle paramsBundle = params.zzg;
                        if (paramsBundle != null && prefs.adPersonalizationPref.get() == null) {
                            Boolean allowPersonalizedAds = DmaConsent.getAdPersonalization(paramsBundle);
                            if (allowPersonalizedAds != null) {
                                MeasurementHost.requireReady(frontend);
                                String origin = params.zze;
                                String value = allowPersonalizedAds.toString();
                                Objects.requireNonNull(frontendHost.clock);
                                // The clock is only null-checked; the timestamp comes from
                                // System.currentTimeMillis.
                                frontend.setUserProperty(origin, "allow_personalized_ads", value, false, System.currentTimeMillis());
                            }
                        }
                    }
                }

                // The TCF client is on unless the metadata flag is explicitly false; a missing
                // flag counts as enabled.
                Boolean tcfEnabled = config.getMetadataFlag("google_analytics_tcf_data_enabled");
                if (tcfEnabled == null || tcfEnabled) {
                    MeasurementHost.requireCreated(hostLogger);
                    debug.log("TCF client enabled.");
                    MeasurementHost.requireReady(frontend);
                    frontend.checkOnWorkerThread();
                    Logger frontendLogger = frontendHost.logger;
                    MeasurementHost.requireCreated(frontendLogger);
                    frontendLogger.debug.log("Register tcfPrefChangeListener.");
                    // The listener and its task are created once and reused if startup reaches
                    // this point again.
                    if (frontend.tcfListener == null) {
                        frontend.tcfTask = new ScheduledTask(frontend, frontendHost, 2);
                        frontend.tcfListener = new TcfPreferenceListener(frontend);
                    }
                    MeasurementPrefs frontendPrefs = frontendHost.prefs;
                    MeasurementHost.requireInitialized(frontendPrefs);
                    // The listener watches the default shared preferences, not the measurement
                    // file, and loadTcfData reads the current values right away.
                    frontendPrefs.getDefaultPrefs().registerOnSharedPreferenceChangeListener(frontend.tcfListener);
                    MeasurementHost.requireReady(frontend);
                    frontend.loadTcfData();
                }

                LongPreference firstOpen = prefs.firstOpenTime;
                long storedFirstOpen = firstOpen.get();
                long startTime = host.startTime;
                // The first open time is persisted only while unset (0), so later starts keep the
                // original value.
                if (storedFirstOpen == 0L) {
                    MeasurementHost.requireCreated(hostLogger);
                    verbose.logValue(startTime, "Persisting first open");
                    firstOpen.set(startTime);
                }

                MeasurementHost.requireReady(frontend);
                ComponentAdapter componentAdapter = frontend.sessionAdapter;
                // Session data that exists but has expired is cleared from preferences at startup.
                if (componentAdapter.hasSessionData() && componentAdapter.isSessionExpired()) {
                    MeasurementPrefs adapterPrefs = ((MeasurementHost) componentAdapter.wrapped).prefs;
                    MeasurementHost.requireInitialized(adapterPrefs);
                    adapterPrefs.sessionPref.set(null);
                }

                // When uploads are impossible, diagnostics are logged only if measurement is
                // enabled; with measurement disabled this branch stays silent.
                if (!host.canUpload()) {
                    if (host.isMeasurementEnabled()) {
                        if (!utils.hasPermission("android.permission.INTERNET")) {
                            MeasurementHost.requireCreated(hostLogger);
                            error.log("App is missing INTERNET permission");
                        }

                        if (!utils.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                            MeasurementHost.requireCreated(hostLogger);
                            error.log("App is missing ACCESS_NETWORK_STATE permission");
                        }

                        Context hostContext = host.context;
                        // Receiver and service registration are checked only outside instant apps
                        // and outside the service process.
                        if (!PackageWrapper.of(hostContext).isCallerInstantApp() && !config.isServiceProcess()) {
                            if (!MeasurementUtils.isReceiverRegistered(hostContext)) {
                                MeasurementHost.requireCreated(hostLogger);
                                error.log("AppMeasurementReceiver not registered/enabled");
                            }

                            if (!MeasurementUtils.isServiceRegistered(hostContext)) {
                                MeasurementHost.requireCreated(hostLogger);
                                error.log("AppMeasurementService not registered/enabled");
                            }
                        }

                        MeasurementHost.requireCreated(hostLogger);
                        error.log("Uploading is not possible. App measurement disabled");
                    }
                } else {
                    // App-id change tracking runs only when a gmp app id exists, or an admob id
                    // does while the ignore flag is off.
                    boolean noGmpAppId = TextUtils.isEmpty(host.getIdentity().getGmpAppId());
                    StringPreference appInstanceIdPref = prefs.appInstanceIdPref;
                    if (!noGmpAppId || !config.isEnabled(null, Flags.ignoreAdmobAppId) && !TextUtils.isEmpty(host.getIdentity().getAdmobAppId())) {
                        Flag admobFlag = Flags.ignoreAdmobAppId;
                        boolean appIdChanged;
                        // With the flag on, a change counts only when both the current and stored
                        // gmp ids are non-empty and differ; a first start with nothing stored is
                        // not a change.
                        if (config.isEnabled(null, admobFlag)) {
                            String currentId = host.getIdentity().getGmpAppId();
                            prefs.checkOnWorkerThread();
                            String storedId = prefs.getPrefs().getString("gmp_app_id", null);
                            boolean currentEmpty = TextUtils.isEmpty(currentId);
                            boolean storedEmpty = TextUtils.isEmpty(storedId);
                            if (!currentEmpty && !storedEmpty) {
                                Preconditions.checkNotNull(currentId);
                                appIdChanged = !currentId.equals(storedId);
                            } else {
                                appIdChanged = false;
                            }
                        } else {
                            // With the flag off, utils compares current and stored values of both
                            // ids together.
                            String currentId = host.getIdentity().getGmpAppId();
                            prefs.checkOnWorkerThread();
                            String storedId = prefs.getPrefs().getString("gmp_app_id", null);
                            String admobId = host.getIdentity().getAdmobAppId();
                            prefs.checkOnWorkerThread();
                            appIdChanged = utils.appIdsChanged(currentId, storedId, admobId, prefs.getPrefs().getString("admob_app_id", null));
                        }

                        // A changed id wipes the whole preferences file except
                        // measurement_enabled, resets local data, reconnects the service, restarts
                        // first-open time and clears the app instance id.
                        if (appIdChanged) {
                            MeasurementHost.requireCreated(hostLogger);
                            info.log("Rechecking which service to use due to a GMP App Id change");
                            prefs.checkOnWorkerThread();
                            Boolean measurementEnabled;
                            // measurement_enabled is read before the clear so an explicit user
                            // choice survives the wipe; an absent key stays absent.
                            if (prefs.getPrefs().contains("measurement_enabled")) {
                                measurementEnabled = prefs.getPrefs().getBoolean("measurement_enabled", true);
                            } else {
                                measurementEnabled = null;
                            }
                            // clear() removes every key in this file, including has_been_opened
                            // and the stored ids, which are written back just below.
                            SharedPreferences.Editor editor = prefs.getPrefs().edit();
                            editor.clear();
                            editor.apply();
                            if (measurementEnabled != null) {
                                prefs.checkOnWorkerThread();
                                SharedPreferences.Editor enabledEditor = prefs.getPrefs().edit();
                                enabledEditor.putBoolean("measurement_enabled", measurementEnabled);
                                enabledEditor.apply();
                            }

                            // Disconnect comes before reconnect so the service is rebound under
                            // the new id.
                            host.getLocalStore().resetData();
                            host.serviceClient.disconnect();
                            host.serviceClient.reconnect();
                            firstOpen.set(startTime);
                            appInstanceIdPref.set(null);
                        }

                        // The current ids are always stored, whether or not they changed, to serve
                        // as the baseline for the next start.
                        String gmpAppId = host.getIdentity().getGmpAppId();
                        prefs.checkOnWorkerThread();
                        SharedPreferences.Editor editor = prefs.getPrefs().edit();
                        editor.putString("gmp_app_id", gmpAppId);
                        editor.apply();
                        // With the ignore flag on, the stored admob id is removed by writing null.
                        if (config.isEnabled(null, admobFlag)) {
                            prefs.checkOnWorkerThread();
                            SharedPreferences.Editor admobEditor = prefs.getPrefs().edit();
                            admobEditor.putString("admob_app_id", null);
                            admobEditor.apply();
                        } else {
                            String admobAppId = host.getIdentity().getAdmobAppId();
                            prefs.checkOnWorkerThread();
                            SharedPreferences.Editor admobEditor = prefs.getPrefs().edit();
                            admobEditor.putString("admob_app_id", admobAppId);
                            admobEditor.apply();
                        }
                    }

                    // Without analytics storage consent the stored app instance id is dropped
                    // before it is handed to the frontend.
                    if (!prefs.getConsent().isGranted(analyticsType)) {
                        appInstanceIdPref.set(null);
                    }

                    MeasurementHost.requireReady(frontend);
                    String appInstanceId = appInstanceIdPref.get();
                    frontend.appInstanceId.set(appInstanceId);
                    // A class probe for the remote config library: if the class is missing and
                    // rollouts are stored, they are cleared and a warning is logged.
                    try {
                        utilsHost.context.getClassLoader().loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
                    } catch (ClassNotFoundException e) {
                        StringPreference rollouts = prefs.rolloutsPref;
                        if (!TextUtils.isEmpty(rollouts.get())) {
                            MeasurementHost.requireCreated(hostLogger);
                            hostLogger.warn.log("Remote config removed with active feature rollouts");
                            rollouts.set(null);
                        }
                    }

                    // Collection, session and service steps run only when an app id is available,
                    // using the same test as the change check above.
                    if (!TextUtils.isEmpty(host.getIdentity().getGmpAppId()) || !config.isEnabled(null, Flags.ignoreAdmobAppId) && !TextUtils.isEmpty(host.getIdentity().getAdmobAppId())) {
                        boolean enabled = host.isMeasurementEnabled();
                        SharedPreferences storedPrefs = prefs.preferences;
                        // deferred_analytics_collection is written once, as the inverse of the
                        // current enabled state, and only when neither the preferences nor the
                        // config already define it; a null preferences object counts as absent.
                        if ((storedPrefs == null ? true : !storedPrefs.contains("deferred_analytics_collection")) && !config.hasDeferredCollectionSetting()) {
                            prefs.setDeferredCollection(!enabled);
                        }

                        if (enabled) {
                            MeasurementHost.requireReady(frontend);
                            frontend.onCollectionEnabled();
                        }

                        SessionManager sessions = host.sessions;
                        MeasurementHost.requireReady(sessions);
                        sessions.timer.start();
                        // A fresh reference is passed and not read here, so this only triggers the
                        // request.
                        host.getServiceClient().requestAppInstanceId(new AtomicReference<>());
                        host.getServiceClient().sendConsentState(prefs.consentFlagPref.read());
                    }
                }

                zzqr.zzb();
                if (config.isEnabled(null, Flags.triggerUris)) {
                    utils.checkOnWorkerThread();
                    if (utils.getTriggerUriMode() == 1L) {
                        // Target time counted from boot: bootDelay seconds plus 0 to 4999 ms of
                        // jitter. Example: 60 s, jitter 2000, elapsedRealtime 10000 gives 62000
                        // and a 52000 ms delay.
                        long fetchAt = ((Integer) Flags.triggerUriBootDelay.get(null)).intValue() * 1000L + new Random().nextInt(5000);
                        Objects.requireNonNull(host.clock);
                        // The delay is never below 500 ms; a device that has been up long enough
                        // waits 500 ms and logs nothing.
                        long delay = Math.max(500L, fetchAt - SystemClock.elapsedRealtime());
                        if (delay > 500L) {
                            MeasurementHost.requireCreated(hostLogger);
                            verbose.logValue(delay, "Waiting to fetch trigger URIs until some time after boot. Delay in millis");
                        }
                        MeasurementHost.requireReady(frontend);
                        frontend.checkOnWorkerThread();
                        // The trigger URI task is created once and rescheduled on later calls.
                        if (frontend.triggerUriTask == null) {
                            frontend.triggerUriTask = new ScheduledTask(frontend, frontendHost, 0);
                        }
                        frontend.triggerUriTask.schedule(delay);
                    }
                }

                // The started flag is persisted last, after every other startup step has finished.
                prefs.startedPref.store(true);
                break;
            }

            // Kind 6: saves the conditional property if its attribute has a value and removes it
            // if the value is null; nothing happens when no app metadata is stored for its app id.
            case 6: {
                ServiceBridge bridge = (ServiceBridge) this.target;
                bridge.core.ensureStarted();
                ConditionalProperty property = (ConditionalProperty) this.argument;
                Object value = property.attribute.getValue();
                ServiceCore core = bridge.core;
                // A null app id fails the precondition before any storage access.
                if (value == null) {
                    Objects.requireNonNull(core);
                    String appId = property.appId;
                    Preconditions.checkNotNull(appId);
                    AppMetadata metadata = core.loadAppMetadata(appId);
                    if (metadata != null) {
                        core.removeConditionalProperty(property, metadata);
                    }
                } else {
                    Objects.requireNonNull(core);
                    String appId = property.appId;
                    Preconditions.checkNotNull(appId);
                    AppMetadata metadata = core.loadAppMetadata(appId);
                    if (metadata != null) {
                        core.saveConditionalProperty(property, metadata);
                    }
                }

                break;
            }

            // Kind 7: replaces the identity's override key and resets identity ids only when a
            // previous key existed and differs.
            case 7: {
                MeasurementHost host = ((ScionFrontend) this.argument).host;
                AppIdentity identity = host.getIdentity();
                String current = identity.overrideKey;
                String proposed = (String) this.target;
                // Example: null to "x" gives no reset; "x" to "y" and "x" to null both reset.
                boolean changed = current != null && !current.equals(proposed);
                identity.overrideKey = proposed;
                if (changed) {
                    host.getIdentity().resetIds();
                }
                break;
            }

            // Kind 8: queues new trigger URI records and processes them, but only on API 30 or
            // later; on older versions the records are ignored.
            case 8: {
                ScionFrontend frontend = (ScionFrontend) this.argument;
                frontend.checkOnWorkerThread();
                if (Build.VERSION.SDK_INT >= 30) {
                    MeasurementPrefs prefs = frontend.host.prefs;
                    MeasurementHost.requireInitialized(prefs);
                    SparseArray<Long> timestamps = prefs.getTriggerUriTimestamps();
                    for (TriggerUriRecord record : (List<TriggerUriRecord>) this.target) {
                        int source = record.source;
                        // A record is skipped when a stored timestamp for its source is the same
                        // or newer, which drops duplicates already handled.
                        if (timestamps.contains(source) && timestamps.get(source) >= record.timestamp) {
                            continue;
                        }
                        frontend.getTriggerUriQueue().add(record);
                    }
                    // Called even when nothing was queued in this pass.
                    frontend.processTriggerUris();
                }
                break;
            }

            // Kind 9: answers a session id request through the receiver in argument; a missing id
            // is sent as null.
            case 9: {
                ScionComponent component = (ScionFrontend) this.target;
                SessionManager sessions = component.host.sessions;
                MeasurementHost.requireReady(sessions);
                MeasurementHost host = sessions.host;
                MeasurementPrefs prefs = host.prefs;
                MeasurementHost.requireInitialized(prefs);
                Long sessionId;
                // The id is withheld without analytics storage consent, when the session has
                // expired, or when the stored id is 0.
                if (!prefs.getConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                    Logger logger = host.logger;
                    MeasurementHost.requireCreated(logger);
                    logger.notice.log("Analytics storage consent denied; will not get session id");
                    sessionId = null;
                } else {
                    MeasurementPrefs hostPrefs = host.prefs;
                    MeasurementHost.requireInitialized(hostPrefs);
                    Objects.requireNonNull(host.clock);
                    if (!hostPrefs.isSessionExpired(System.currentTimeMillis())) {
                        LongPreference storedSession = hostPrefs.sessionId;
                        if (storedSession.get() != 0L) {
                            sessionId = storedSession.get();
                        } else {
                            sessionId = null;
                        }
                    } else {
                        sessionId = null;
                    }
                }

                MeasurementHost componentHost = component.host;
                zzcy receiver = (zzcy) this.argument;
                // A found id goes through utils.returnLong; otherwise zze(null) is called directly
                // and a RemoteException is only logged.
                if (sessionId != null) {
                    MeasurementUtils utils = componentHost.utils;
                    MeasurementHost.requireInitialized(utils);
                    utils.returnLong(receiver, sessionId);
                } else {
                    try {
                        receiver.zze(null);
                    } catch (RemoteException e) {
                        Logger logger = componentHost.logger;
                        MeasurementHost.requireCreated(logger);
                        logger.error.logValue(e, "getSessionId failed with exception");
                    }
                }
                break;
            }

            // Kind 10: the Boolean in argument is passed with true as the second argument.
            case 10:
                ((ScionFrontend) this.target).setMeasurementEnabled((Boolean) this.argument, true);
                break;

            case 11:
                applyDmaConsent();
                break;

            // Kind 12: installs the event interceptor on the frontend on the worker thread after
            // initialization.
            case 12: {
                ScionFrontend frontend = ((AppMeasurementDynamiteService) this.target).a.frontend;
                MeasurementHost.requireReady(frontend);
                InterceptorAdapter interceptor = (InterceptorAdapter) this.argument;
                frontend.checkOnWorkerThread();
                frontend.checkInitialized();
                EventInterceptor current = frontend.eventInterceptor;
                // Setting the same instance again is allowed; replacing a different non-null
                // interceptor throws IllegalStateException and leaves the old one in place.
                if (interceptor != current) {
                    Preconditions.checkState(current == null, "EventInterceptor already set.");
                }

                frontend.eventInterceptor = interceptor;
                break;
            }

            case 13:
                sendCurrentScreen();
                break;

            case 14:
                onServiceConnected();
                break;

            case 15:
                onServiceDisconnected();
                break;

            case 16:
                finishJob();
                break;

            case 17:
                enqueueRunnable();
                break;

            case 18:
                notifyPurchaseResult();
                break;

            case 19:
                notifyAsync();
                break;

            case 20:
                cancelTimedTask();
                break;

            case 21:
                deliverResult();
                break;

            case 22:
                deliverSkuDetails();
                break;

            case 23:
                deliverPurchaseList();
                break;

            case 24:
                notifyListener();
                break;

            case 25:
                notifyConsumed();
                break;

            case 26:
                deliverBillingConfig();
                break;

            case 27:
                deliverPriceChange();
                break;

            case 28:
                deliverDetails();
                break;

            // Every kind outside 0 to 28 lands here, unregistering the listener from the monitor's
            // ConnectivityManager.
            default:
                ((NetworkMonitor) this.target).connectivityManager.unregisterNetworkCallback((NetworkListener) this.argument);
                break;

        }
    }

    /**
     * General form: kind first, then argument, then target, matching the slot order that run()
     * casts.
     */
    public TaskRunnable(int kind, Object argument, Object target) {
        this.kind = kind;
        this.argument = argument;
        this.target = target;
    }

    /**
     * Fixes kind 4: argument is the referrer service to query and target the request with the
     * package and owner.
     */
    public TaskRunnable(ReferrerRequest request, zzbr referrerService, ReferrerRequest ignoredRequest) {
        this.kind = 4;
        this.argument = referrerService;
        this.target = request;
    }

    /**
     * Fixes kind 21, so run() fails the callback's completion with the timeout error; the
     * connection and callback fill the two slots.
     */
    public TaskRunnable(BillingConnection connection, BillingCallback callback, BillingArgs args) {
        this.kind = 21;
        this.argument = connection;
        this.target = callback;
    }

    /**
     * target comes before listener, which becomes argument: the reverse of the first constructor's
     * order. sent is ignored.
     */
    public TaskRunnable(Object target, Object listener, int kind, boolean sent) {
        this.kind = kind;
        this.target = target;
        this.argument = listener;
    }
}
