package billing;

/**
 * The outcome of a billing call: the service's response code and its debug message.
 */
public final class BillingOutcome {

    /**
     * SERVICE_TIMEOUT (-3) marks an answer the client gave itself after a timeout.
     */
    public final int responseCode;
    public final String debugMessage;

    public BillingOutcome(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
