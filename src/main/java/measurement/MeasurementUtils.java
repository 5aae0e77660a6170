/*
 * Shared checks that the measurement components use: event name validation, debug-package
 * matching, permission and manifest-registration queries, the trigger-URI mode, app-id change
 * detection, and returning a long to a wrapper callback. The host's canUpload combines
 * hasPermission with the receiver and service registration checks here. Apart from randomId, held
 * in an AtomicLong, the helpers keep no state.
 */
package measurement;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import com.google.android.gms.internal.measurement.zzcy;
import java.util.concurrent.atomic.AtomicLong;

/** Checks and helpers that the measurement components share. */
public final class MeasurementUtils extends ScionComponent {

    static final String RECEIVER = "com.google.android.gms.measurement.AppMeasurementReceiver";
    static final String SERVICE = "com.google.android.gms.measurement.AppMeasurementService";
    static final String JOB_SERVICE = "com.google.android.gms.measurement.AppMeasurementJobService";

    public final AtomicLong randomId = new AtomicLong();

    public MeasurementUtils(MeasurementHost host) {
        super(host);
    }

    /** A letter, then up to 39 letters, digits or '_'. */
    public boolean isValidEventName(String kind, String name) {
        // Names are 1 to 40 characters in total, and null fails. For example, "_start" and any
        // 41-character name both fail and are logged.
        if (name != null && name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) {
            return true;
        }
        host.logger.error.logValues("Invalid name. kind, name", kind, name);
        return false;
    }

    public boolean isDebugTarget(String appId, String debugPackage) {
        // A null or empty debug package never matches, so an unset system property turns debug
        // targeting off.
        return !TextUtils.isEmpty(debugPackage) && debugPackage.equals(appId);
    }

    public boolean hasPermission(String permission) {
        return host.context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isReceiverRegistered(Context context) {
        return isEnabled(context, RECEIVER);
    }

    public static boolean isServiceRegistered(Context context) {
        return isEnabled(context, SERVICE);
    }

    private static boolean isEnabled(Context context, String className) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName name = new ComponentName(context, className);
        try {
            // Only the receiver's class name is looked up as a receiver, and every other name as a
            // service. A component that is declared but disabled gives false, as does one that is
            // not declared.
            return (className.equals(RECEIVER) ? packageManager.getReceiverInfo(name, 0) : packageManager.getServiceInfo(name, 0)).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 1 where the platform delivers trigger URIs. */
    public long getTriggerUriMode() {
        // The result depends only on the device API level; for example, 29 gives 0.
        return Build.VERSION.SDK_INT >= 30 ? 1L : 0L;
    }

    /** The GMP pair is compared when the current GMP id is set, else the AdMob pair; an empty id is no change. */
    public boolean appIdsChanged(String gmpAppId, String storedGmpAppId, String admobAppId, String storedAdmobAppId) {
        if (!TextUtils.isEmpty(gmpAppId)) {
            // For example, a current "a" against a stored "b" is a change, but against an empty
            // stored id it is not. Once a GMP id is set, the AdMob ids are ignored even if they
            // differ.
            return !TextUtils.isEmpty(storedGmpAppId) && !gmpAppId.equals(storedGmpAppId);
        }
        return !TextUtils.isEmpty(admobAppId) && !TextUtils.isEmpty(storedAdmobAppId) && !admobAppId.equals(storedAdmobAppId);
    }

    public void returnLong(zzcy receiver, long value) {
        Bundle bundle = new Bundle();
        // The value goes under key "r". A RemoteException from the callback is logged as a warning
        // and is not rethrown.
        bundle.putLong("r", value);
        try {
            receiver.zze(bundle);
        } catch (RemoteException e) {
            host.logger.warn.logValue(e, "Error returning long value to wrapper");
        }
    }
}
