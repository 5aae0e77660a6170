// Stand-in for the play_billing package's internal logger: zzl logs a warning.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class zze {

    private zze() {
    }

    public static void zzl(String tag, String message) {
        Log.w(tag, message);
    }
}
