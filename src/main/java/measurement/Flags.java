package measurement;

/** The flags with their defaults; the app's meta-data overrides those read through MeasurementConfig. */
public final class Flags {

    private Flags() {
    }

    /**
     * 43,200,000 ms is 12 hours.
     */
    public static final Flag healthMonitorInterval = new Flag("measurement.health_monitor_interval", 43_200_000L);
    public static final Flag delayedReconnect = new Flag("measurement.delayed_reconnect", false);
    /**
     * 1,000 ms is one second.
     */
    public static final Flag reconnectDelay = new Flag("measurement.reconnect_delay", 1_000L);
    public static final Flag ignoreAdmobAppId = new Flag("measurement.ignore_admob_app_id", false);
    public static final Flag clientUpload = new Flag("measurement.client_upload", false);
    /**
     * 5,000 ms is five seconds.
     */
    public static final Flag uploadDelay = new Flag("measurement.upload_delay", 5_000L);
    public static final Flag triggerUris = new Flag("measurement.trigger_uris", true);
    /** Seconds after boot before trigger URIs are fetched. */
    public static final Flag triggerUriBootDelay = new Flag("measurement.trigger_uri_boot_delay", 90);
    /** Milliseconds a stored link counts for its session. */
    public static final Flag LINK_EXPIRY = new Flag("measurement.link_expiry", 1_800_000L);
}
