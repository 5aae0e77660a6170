package measurement;

/** Sends the stored consent of one kind (0: storage, 1: DMA) to the service. */
public final class ConsentTask implements Runnable {

    private final ServiceClient client;
    private final int kind;

    public ConsentTask(ServiceClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void run() {
        MeasurementPrefs prefs = client.host.prefs;
        // Kind 1 sends the stored DMA string as is, null if never stored; any other kind sends the
        // two-character storage consent.
        String serialized = kind == 1 ? prefs.getPrefs().getString("dma_consent_settings", null) : prefs.getConsent().serialize();
        client.send("consent", service -> service.sendConsent(kind, serialized));
    }
}
