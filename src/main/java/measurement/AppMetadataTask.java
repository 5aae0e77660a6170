package measurement;

/** Sends app metadata to the service, with the reason code given. */
public final class AppMetadataTask implements Runnable {

    private final ServiceClient client;
    private final AppMetadata metadata;
    private final int reason;

    public AppMetadataTask(ServiceClient client, AppMetadata metadata, int reason) {
        this.client = client;
        this.metadata = metadata;
        this.reason = reason;
    }

    @Override
    public void run() {
        // The send happens in run(), not in the constructor, so building the task sends nothing.
        client.send("app metadata", service -> service.sendAppMetadata(metadata, reason));
    }
}
