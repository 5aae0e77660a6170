/*
 * Reads settings from the app's manifest meta-data bundle, falling back to each Flag's default
 * when a key is absent. It also reports the SDK version, the debug package taken from a system
 * property, and whether the measurement service runs in this process. Every lookup fetches the
 * meta-data bundle again from the PackageManager, so nothing read here is kept between calls.
 */
package measurement;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

/** Configuration read from the app's meta-data bundle, with the flags' defaults behind it. */
public final class MeasurementConfig extends ScionComponent {

    static final long SDK_VERSION = 119002L;

    /** The package set for faster debug logging. */
    public final String debugPackage = systemProperty("debug.firebase.analytics.app");

    public MeasurementConfig(MeasurementHost host) {
        super(host);
    }

    /**
     * SystemProperties is reached by reflection. Any reflective failure makes the property read as
     * null.
     */
    private static String systemProperty(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public long getSdkVersion() {
        return SDK_VERSION;
    }

    public Bundle getMetadata() {
        try {
            return host.context.getPackageManager().getApplicationInfo(host.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private Object metadataValue(String key) {
        Bundle metadata = getMetadata();
        return metadata == null ? null : metadata.get(key);
    }

    /** All flags are app-wide: appId is not used. */
    public boolean isEnabled(String appId, Flag flag) {
        // The meta-data override must be a Boolean; a value of any other type fails the cast.
        return (Boolean) flag.get(metadataValue(flag.name));
    }

    public long getLong(String appId, Flag flag) {
        // Any Number is accepted; for example, an Integer 5000 in the meta-data reads as 5000L.
        return ((Number) flag.get(metadataValue(flag.name))).longValue();
    }

    public Boolean getMetadataFlag(String key) {
        Object value = metadataValue(key);
        // A value of any other type, such as the string "true", reads as absent.
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /** true is GRANTED, false DENIED, absent UNINITIALIZED; with acceptStrings "granted"/"denied" too. */
    public ConsentStatus getConsentDefault(String key, boolean acceptStrings) {
        Object value = metadataValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value ? ConsentStatus.GRANTED : ConsentStatus.DENIED;
        }
        // For example, "granted" gives UNINITIALIZED when acceptStrings is false and GRANTED when
        // it is true.
        return acceptStrings && value instanceof String ? ConsentStatus.fromValue((String) value) : ConsentStatus.UNINITIALIZED;
    }

    public boolean hasDeferredCollectionSetting() {
        Bundle metadata = getMetadata();
        // Only the key's presence counts, not its value.
        return metadata != null && metadata.containsKey("google_analytics_deferred_collection");
    }

    public boolean isServiceProcess() {
        try {
            ServiceInfo info = host.context.getPackageManager().getServiceInfo(new ComponentName(host.context, MeasurementUtils.SERVICE), 0);
            // The result is true only when the service's process name equals the current process
            // name. A service that is not declared gives false.
            return info.processName != null && info.processName.equals(Application.getProcessName());
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
