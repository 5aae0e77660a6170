package measurement;

/** A consent status, with the one-character code that stored consent strings use for it. */
public enum ConsentStatus {
    UNINITIALIZED('-'),
    DENIED('0'),
    GRANTED('1');

    public final char code;

    ConsentStatus(char code) {
        this.code = code;
    }

    /** "granted" or "denied", as consent bundles and meta-data spell them; anything else is UNINITIALIZED. */
    public static ConsentStatus fromValue(String value) {
        // Matching is case-sensitive, so "Granted" or null gives UNINITIALIZED.
        if ("granted".equals(value)) {
            return GRANTED;
        }
        return "denied".equals(value) ? DENIED : UNINITIALIZED;
    }
}
