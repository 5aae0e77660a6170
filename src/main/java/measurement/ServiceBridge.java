package measurement;

/** The service side's entry point: calls reach its core. */
public final class ServiceBridge {

    /**
     * Set once in the constructor; every call goes to this core.
     */
    public final ServiceCore core;

    public ServiceBridge(ServiceCore core) {
        this.core = core;
    }
}
