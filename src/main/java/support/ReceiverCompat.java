package support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** Registers receivers with export flags where the platform takes them (SDK 33 and up). */
public final class ReceiverCompat {

    private ReceiverCompat() {
    }

    /** flags as Context.RECEIVER_EXPORTED (2) or RECEIVER_NOT_EXPORTED (4). */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Below SDK 33 the flags are dropped, so the export choice has no effect there.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
