/*
 * Tells whether the calling thread is the thread of the main looper.
 */
package threading;

import android.os.Looper;

/** Thread checks. */
public final class ThreadChecks {

    private ThreadChecks() {
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
