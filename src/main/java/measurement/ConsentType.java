package measurement;

/** A kind of consent, with its key in consent bundles. */
public enum ConsentType {
    /**
     * Only the first two are in ConsentSettings.TYPES; DmaConsent keeps AD_USER_DATA.
     */
    AD_STORAGE("ad_storage"),
    ANALYTICS_STORAGE("analytics_storage"),
    AD_USER_DATA("ad_user_data"),
    AD_PERSONALIZATION("ad_personalization");

    public final String key;

    ConsentType(String key) {
        this.key = key;
    }
}
