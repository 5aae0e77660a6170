/*
 * Builds and owns the measurement components for one context, hands them out through guarded
 * getters, and decides whether collection and upload may run. The constructor creates seven
 * components and marks them created. The module, identity, local store, service client and upload
 * scheduler are assigned later, and the require checks throw IllegalStateException if a getter is
 * reached before then. Collection state combines stored consent, the stored enabled flag and the
 * manifest meta-data in a fixed order of precedence.
 */
package measurement;

import android.content.Context;
import com.google.android.gms.internal.measurement.zzdh;
import java.time.Clock;
import java.util.concurrent.atomic.AtomicInteger;
import wrappers.PackageWrapper;

/** Owns the measurement components; start-up (TaskRunnable kind 5, on the worker) creates the rest and initializes four. */
public final class MeasurementHost implements TaskOwner {

    public final Context context;
    public final String origin;
    private final String admobAppId;
    /** null: the app's own. */
    public String resourcePackage;
    public String appIdOverride;
    public final long startTime = System.currentTimeMillis();
    public final Clock clock = Clock.systemUTC();
    /** utils, prefs, identity and uploadScheduler. */
    public final int expectedComponents = 4;
    public final AtomicInteger initializedComponents = new AtomicInteger();
    /**
     * The field is volatile, so a start recorded on one thread is seen by checkReady on the
     * others.
     */
    public volatile boolean started;

    public final WorkerScheduler scheduler;
    public final MeasurementConfig config;
    public final MeasurementUtils utils;
    public final MeasurementPrefs prefs;
    public final Logger logger;
    public final ScionFrontend frontend;
    public final SessionManager sessions;
    public MeasurementModule module;
    public AppIdentity identity;
    public LocalStore localStore;
    public ServiceClient serviceClient;
    public UploadScheduler uploadScheduler;

    public MeasurementHost(Context context, zzdh params, String admobAppId) {
        this.context = context;
        // params is optional; without it the origin stays null.
        this.origin = params == null ? null : params.zze;
        this.admobAppId = admobAppId;
        scheduler = new WorkerScheduler(this);
        config = new MeasurementConfig(this);
        utils = new MeasurementUtils(this);
        prefs = new MeasurementPrefs(this);
        logger = new Logger(this);
        frontend = new ScionFrontend(this);
        sessions = new SessionManager(this);
        // All seven are marked only after every one has been constructed, so requireCreated passes
        // for each of them from here on.
        for (ScionComponent component : new ScionComponent[] {scheduler, config, utils, prefs, logger, frontend, sessions}) {
            component.markCreated();
        }
    }

    public static void requireNotNull(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public static void requireCreated(ScionComponent component) {
        requireNotNull(component);
        // A component that is not null still fails this check until markCreated has run on it.
        if (!component.created) {
            throw new IllegalStateException("Component not created");
        }
    }

    /** Frontend-side components are ready once created. */
    public static void requireReady(ScionComponent component) {
        requireCreated(component);
    }

    public static void requireInitialized(ScionComponent component) {
        requireCreated(component);
        // The created check runs first, so a component that was never marked reports "not created"
        // rather than "not initialized".
        if (!component.initialized) {
            throw new IllegalStateException("Component not initialized");
        }
    }

    @Override
    public WorkerScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void checkReady() {
        if (!started) {
            throw new IllegalStateException("Measurement not started");
        }
    }

    public String getAdmobAppId() {
        return admobAppId;
    }

    public AppIdentity getIdentity() {
        // identity is assigned and initialized during start-up, so calling this earlier throws.
        requireInitialized(identity);
        return identity;
    }

    public LocalStore getLocalStore() {
        requireCreated(localStore);
        return localStore;
    }

    public ServiceClient getServiceClient() {
        requireCreated(serviceClient);
        return serviceClient;
    }

    /** 0: collection on; 8: analytics storage denied; 3: off by the app; 4: off by the manifest. */
    public int getCollectionState() {
        // The reads below go straight to the prefs' SharedPreferences, so start-up must have
        // opened the file.
        requireInitialized(prefs);
        // The checks run in precedence order. Denied analytics storage (8) wins over everything,
        // then a stored enabled flag (0 or 3), then the manifest flag (4). For example, granted
        // consent, no stored flag and a manifest false give 4.
        if (!prefs.getConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
            return 8;
        }
        Boolean stored = prefs.getMeasurementEnabled();
        if (stored != null) {
            return stored ? 0 : 3;
        }
        // Only an explicit Boolean false in the manifest turns collection off. An absent key or a
        // non-Boolean value leaves it on.
        return Boolean.FALSE.equals(config.getMetadataFlag("google_analytics_collection_enabled")) ? 4 : 0;
    }

    public boolean isMeasurementEnabled() {
        return getCollectionState() == 0;
    }

    public boolean isDisabled() {
        return !isMeasurementEnabled();
    }

    public boolean canUpload() {
        // Both network permissions are required. Because && binds tighter than ||, any one of
        // these is then enough: an instant app, running in the service process, or having both the
        // receiver and the service enabled.
        return utils.hasPermission("android.permission.INTERNET") && utils.hasPermission("android.permission.ACCESS_NETWORK_STATE")
                && (PackageWrapper.of(context).isCallerInstantApp() || config.isServiceProcess()
                        || MeasurementUtils.isReceiverRegistered(context) && MeasurementUtils.isServiceRegistered(context));
    }
}
