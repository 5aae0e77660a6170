package tasks;

import billing.BillingOutcome;

import java.util.List;

/**
 * The pending answer of one billing call. It completes once: with a result and the items that came
 * with it (null when none), or with an error.
 */
public final class TaskCompletion {

    public BillingOutcome result;
    public List<?> items;
    public TaskError error;
    private boolean done;

    public synchronized void complete(BillingOutcome result, List<?> items) {
        // finish() runs first, so a second completion throws and leaves the first answer intact.
        finish();
        this.result = result;
        this.items = items;
    }

    public synchronized void fail(TaskError error) {
        finish();
        this.error = error;
    }

    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Only called from synchronized methods, which guard done.
     */
    private void finish() {
        if (done) {
            throw new IllegalStateException("Task is already complete");
        }
        done = true;
    }
}
