package errors;

import billing.BillingOutcome;

import tasks.TaskError;

/**
 * Turns failed billing results into errors.
 */
public final class BillingErrors {

    private BillingErrors() {
    }

    /** An error carrying the result, its message naming the response code and debug message. */
    public static TaskError toError(BillingOutcome result) {
        // For example: "Billing call failed with response code -3: Timeout communicating with
        // service."
        return new TaskError(result, "Billing call failed with response code " + result.responseCode + ": " + result.debugMessage);
    }
}
