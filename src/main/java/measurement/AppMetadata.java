package measurement;

/** The app's metadata as the service gets it. */
public final class AppMetadata {

    /**
     * Plain fields, all null until set; nothing here checks them.
     */
    public String packageName;
    public String gmpAppId;
    public String admobAppId;
    public String versionName;
    public String appInstanceId;
    public String consent;
    public String dmaConsent;
}
