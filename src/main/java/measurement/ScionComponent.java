package measurement;

/**
 * Base of the measurement components. Each belongs to one host; it is created once and, for the
 * components that start-up initializes, initialized once.
 */
public abstract class ScionComponent {

    public final MeasurementHost host;
    /**
     * Package-private: only markCreated() sets it, once the host or start-up has built the
     * component.
     */
    boolean created;
    public boolean initialized;

    protected ScionComponent(MeasurementHost host) {
        this.host = host;
    }

    /** Marks the component as set up: requireCreated and checkInitialized pass from then on. */
    public void markCreated() {
        created = true;
    }

    public void checkOnWorkerThread() {
        // Throws, through the host's scheduler, when not called on the worker thread.
        host.scheduler.checkOnWorkerThread();
    }

    public void checkInitialized() {
        if (!created) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
