package tasks;

import billing.BillingOutcome;

/**
 * A billing call that failed, with the result it failed with.
 */
public final class TaskError extends Exception {

    public final BillingOutcome result;

    public TaskError(BillingOutcome result, String message) {
        super(message);
        // Kept so that handlers can read the failing result, not only the message.
        this.result = result;
    }
}
