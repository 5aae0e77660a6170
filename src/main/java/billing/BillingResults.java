package billing;

/**
 * Outcomes the client answers with itself, when the service does not.
 */
public final class BillingResults {

    /** Response code of a call the service did not answer in time. */
    public static final int SERVICE_TIMEOUT = -3;

    /** The service did not answer in time. Never a success. */
    public static final BillingOutcome timeout = new BillingOutcome(SERVICE_TIMEOUT, "Timeout communicating with service.");

    /**
     * No instances; one timeout outcome object is shared by every timed-out call.
     */
    private BillingResults() {
    }
}
