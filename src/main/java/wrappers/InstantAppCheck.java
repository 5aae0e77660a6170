package wrappers;

import android.content.Context;

/** Whether the app runs as an instant app. */
public final class InstantAppCheck {

    private InstantAppCheck() {
    }

    public static boolean isInstantApp(Context context) {
        // PackageManager.isInstantApp() with no argument checks this app itself and needs API 26.
        return context.getPackageManager().isInstantApp();
    }
}
