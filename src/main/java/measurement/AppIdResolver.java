package measurement;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

/** Reads the app's GMP app id from its string resources. */
public final class AppIdResolver {

    private AppIdResolver() {
    }

    /** The google_app_id string of the resource package (the app's when empty), or null when absent. */
    public static String getGoogleAppId(Context context, String resourcePackage) {
        Resources resources = context.getResources();
        // A null or empty package falls back to the app's own package.
        int id = resources.getIdentifier("google_app_id", "string", TextUtils.isEmpty(resourcePackage) ? getResourcePackage(context) : resourcePackage);
        // getIdentifier returns 0 when no such resource exists, so the result is null.
        return id == 0 ? null : resources.getString(id);
    }

    /** The package the app's resources are under. */
    public static String getResourcePackage(Context context) {
        return context.getPackageName();
    }
}
