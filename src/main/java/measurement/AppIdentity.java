package measurement;

import java.util.List;

/** The app's identity as start-up reads it: package, versions, installer and app ids. */
public final class AppIdentity extends ScionComponent {

    public final Long bundledSdkVersion;
    public final Long dynamiteVersion;
    public String packageName;
    public String installerName;
    public String versionName;
    public int versionCode;
    public String appName;
    public long installTime;
    public String googleAppId;
    public String admobAppId;
    public List<String> safelistedEvents;
    public int instantApp;
    /** Key of the app id override the frontend set; null when none. */
    public String overrideKey;

    public AppIdentity(MeasurementHost host, long bundledSdkVersion, long dynamiteVersion) {
        super(host);
        // Autoboxed to Long, so these are never null from this constructor.
        this.bundledSdkVersion = bundledSdkVersion;
        this.dynamiteVersion = dynamiteVersion;
    }

    /** The id to give debug.firebase.analytics.app for faster debug logging: the package. */
    public String getDebugAppId() {
        // Returns the package name, which is null until packageName is set.
        return packageName;
    }

    public String getGmpAppId() {
        return googleAppId;
    }

    public String getAdmobAppId() {
        return admobAppId;
    }

    /** Drops the app instance id, here and in the prefs, so a new one is fetched. */
    public void resetIds() {
        // Both the in-memory and stored copies are cleared; clearing only one would leave the old
        // id to be read back.
        host.frontend.appInstanceId.set(null);
        host.prefs.appInstanceIdPref.set(null);
    }
}
