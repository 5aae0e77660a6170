package billing;

import java.util.ArrayList;

import listeners.BillingCallback;

/**
 * The client's connection to the billing service. A call that fails is recorded here: the last
 * failure's reason, operation, result and cause can be read back, with the number recorded.
 */
public final class BillingConnection {

    /** Operation codes of the calls whose timeouts these helpers handle. */
    public static final int OP_ASYNC = 2;
    public static final int OP_CONSUME = 5;
    public static final int OP_DETAILS = 6;

    public final BroadcastManager broadcastManager;
    public int failureCount;
    public int failureReason;
    public int failureOperation;
    public BillingOutcome failureResult;
    public Exception failureCause;

    public BillingConnection(BroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    /**
     * Has no cause, so failureCause is reset to null rather than kept from the last failure.
     */
    public void recordFailure(int reason, int operation, BillingOutcome result) {
        recordFailure(reason, operation, result, null);
    }

    /**
     * Synchronized so that concurrent failures each add one to failureCount and the four fields
     * are written together.
     */
    private synchronized void recordFailure(int reason, int operation, BillingOutcome result, Exception cause) {
        failureCount++;
        failureReason = reason;
        failureOperation = operation;
        failureResult = result;
        failureCause = cause;
    }

    /** Records the failed async call, then calls back with its result. */
    public void handleAsyncTimeout(BillingCallback callback, BillingOutcome result, int reason, Exception cause) {
        // Recorded before the callback, so the callback already sees this failure in the fields.
        recordFailure(reason, OP_ASYNC, result, cause);
        callback.onResult(result);
    }

    /** Records the failed consume, then calls back with its result. */
    public void handleConsumeTimeout(BillingCallback callback, BillingOutcome result, int reason, Exception cause) {
        // Same order as the async case: record first, then answer.
        recordFailure(reason, OP_CONSUME, result, cause);
        callback.onConsumed(result);
    }

    /** Records the failed details query, then calls back with its result and no details. */
    public void handleDetailsTimeout(BillingCallback callback, BillingOutcome result, int reason, Exception cause) {
        recordFailure(reason, OP_DETAILS, result, cause);
        // Passes an empty list, never null, so the callback can iterate without a check.
        callback.onProductDetails(result, new ArrayList<>());
    }
}
