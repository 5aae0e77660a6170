package billing;

/**
 * Hands purchase updates from the service on to the app's purchases listener.
 */
public final class BroadcastManager {

    /** The purchases listener (a ComponentAdapter wrapping a CallbackApi), or null when none is set. */
    public final Object listener;

    /**
     * listener is typed Object, so users must check and cast it before calling it.
     */
    public BroadcastManager(Object listener) {
        this.listener = listener;
    }
}
