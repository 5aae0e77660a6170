package wrappers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;

/** Package checks about the caller of the current binder call (this app when there is none). */
public final class PackageWrapper {

    private final Context context;

    private PackageWrapper(Context context) {
        this.context = context;
    }

    public static PackageWrapper of(Context context) {
        return new PackageWrapper(context);
    }

    public boolean isCallerInstantApp() {
        PackageManager packageManager = context.getPackageManager();
        // Outside a binder call this is the app's own uid.
        String caller = packageManager.getNameForUid(Binder.getCallingUid());
        // A uid with no package name counts as not an instant app.
        return caller != null && packageManager.isInstantApp(caller);
    }
}
