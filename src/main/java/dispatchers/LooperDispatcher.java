package dispatchers;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks on a looper's thread, in the order they are dispatched. */
public final class LooperDispatcher implements TaskDispatcher {
    private final Handler handler;

    public LooperDispatcher(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public void dispatch(Object context, Runnable task) {
        // context is ignored; Handler.post keeps the order in which tasks arrive.
        handler.post(task);
    }
}
