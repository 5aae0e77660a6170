package analytics;

import measurement.ConsentStatus;

/** Decodes the one-character consent codes of ConsentStatus.code. */
public final class ConsentCodes {

    private ConsentCodes() {
    }

    /** An unknown code is UNINITIALIZED. */
    public static ConsentStatus fromChar(char code) {
        // Scans in declaration order, so when two statuses share a code, the earlier one wins.
        for (ConsentStatus status : ConsentStatus.values()) {
            if (status.code == code) {
                return status;
            }
        }
        return ConsentStatus.UNINITIALIZED;
    }
}
