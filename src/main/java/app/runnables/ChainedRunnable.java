package app.runnables;

import measurement.ServiceClient;
import measurement.ServiceConnectionHandler;

/** Follow-up of a TaskRunnable. Kind 5: a delayed disconnect (kind 15) is handled on the client's worker. */
public final class ChainedRunnable implements Runnable {

    private final TaskRunnable source;
    private final int kind;

    public ChainedRunnable(TaskRunnable source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only kind 5 exists; any other kind fails when run, not when constructed.
        if (kind != 5) {
            throw new IllegalStateException("Unknown follow-up kind " + kind);
        }
        // source.target must be a ServiceConnectionHandler, or this throws ClassCastException.
        ServiceClient client = ((ServiceConnectionHandler) source.target).client;
        client.host.scheduler.post(client::handleDisconnect);
    }
}
