/*
 * Holds the ad-storage and analytics-storage consent statuses with the numeric source that set
 * them. An instance can be built from a consent bundle, from a stored string, or from a source
 * alone. Every instance holds an entry for both TYPES, so serialize and isGranted always find a
 * status. serialize writes one character per type in TYPES order, and parse reads the same
 * positions back through ConsentCodes. canOverride compares two sources so a caller can decide
 * whether new consent may replace stored consent.
 */
package measurement;

import analytics.ConsentCodes;
import android.os.Bundle;
import java.util.EnumMap;

/** Storage consent (ad and analytics storage) and the source that set it. */
public final class ConsentSettings {

    /**
     * Only the two storage types are listed. Their order fixes the character positions in the
     * serialized string, so reordering them changes how stored strings read back.
     */
    static final ConsentType[] TYPES = {ConsentType.AD_STORAGE, ConsentType.ANALYTICS_STORAGE};

    public final EnumMap<ConsentType, ConsentStatus> statuses = new EnumMap<>(ConsentType.class);
    public final int source;

    public ConsentSettings(EnumMap<ConsentType, ConsentStatus> statuses, int source) {
        for (ConsentType type : TYPES) {
            ConsentStatus status = statuses.get(type);
            // Types missing from the input map become UNINITIALIZED, and types other than these
            // two are dropped. So statuses always holds exactly the two storage types, and
            // serialize never meets a null.
            this.statuses.put(type, status == null ? ConsentStatus.UNINITIALIZED : status);
        }
        this.source = source;
    }

    public ConsentSettings(int source) {
        this(new EnumMap<>(ConsentType.class), source);
    }

    /** A smaller source number takes precedence; consent never stored reads as source 100. */
    public static boolean canOverride(int proposedSource, int storedSource) {
        // Equal sources pass as well: a proposed 30 against a stored 30 gives true, while 40
        // against 30 gives false.
        return proposedSource <= storedSource;
    }

    public static ConsentSettings fromBundle(int source, Bundle bundle) {
        EnumMap<ConsentType, ConsentStatus> statuses = new EnumMap<>(ConsentType.class);
        for (ConsentType type : TYPES) {
            // A missing or unrecognized bundle string becomes UNINITIALIZED through fromValue.
            statuses.put(type, ConsentStatus.fromValue(bundle.getString(type.key)));
        }
        return new ConsentSettings(statuses, source);
    }

    public static ConsentSettings parse(String serialized, int source) {
        EnumMap<ConsentType, ConsentStatus> statuses = new EnumMap<>(ConsentType.class);
        // At most TYPES.length characters are read. A null or short string leaves the later types
        // unset, and the constructor then fills them with UNINITIALIZED. For example, a
        // one-character string sets only AD_STORAGE.
        for (int i = 0; serialized != null && i < TYPES.length && i < serialized.length(); i++) {
            statuses.put(TYPES[i], ConsentCodes.fromChar(serialized.charAt(i)));
        }
        return new ConsentSettings(statuses, source);
    }

    /** One code per type, in TYPES order. */
    public String serialize() {
        StringBuilder out = new StringBuilder();
        for (ConsentType type : TYPES) {
            // For example, ad storage GRANTED and analytics storage UNINITIALIZED give "1-".
            out.append(statuses.get(type).code);
        }
        return out.toString();
    }

    /** Only DENIED refuses. */
    public boolean isGranted(ConsentType type) {
        // UNINITIALIZED counts as granted, so consent that was never set does not block anything.
        return statuses.get(type) != ConsentStatus.DENIED;
    }
}
