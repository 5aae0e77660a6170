package measurement;

import android.os.Handler;
import android.os.Looper;
import app.runnables.TaskRunnable;

/** Work run once on the owner's worker after a delay (through TaskRunnable kind 3). */
public abstract class ScheduledRunnable {

    public final TaskOwner owner;
    /** When the pending run was scheduled; 0 when none is pending. */
    public volatile long scheduledTime;

    protected ScheduledRunnable(TaskOwner owner) {
        this.owner = owner;
    }

    public abstract void execute();

    public void schedule(long delayMillis) {
        // Overwritten by every call, so it holds the latest schedule time.
        scheduledTime = System.currentTimeMillis();
        // Each call posts a new run without cancelling an earlier one, so execute() can run once
        // per call.
        new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(3, owner, this), delayMillis);
    }
}
