/*
 * Holds the DMA ad-user-data consent status with its source, an optional DMA-region flag and a
 * policy, and builds the stored form once at construction. Instances come from a map, a nullable
 * Boolean, a bundle or a stored string. Every path goes through the map constructor, which keeps
 * only AD_USER_DATA and fills it with UNINITIALIZED when it is absent. parse and fromBundle leave
 * the region and the policy null.
 */
package measurement;

import analytics.ConsentCodes;
import android.os.Bundle;
import java.util.EnumMap;

/** DMA consent (ad user data), the source that set it, and its stored form "source;code". Region and policy are not stored. */
public final class DmaConsent {

    public final EnumMap<ConsentType, ConsentStatus> statuses = new EnumMap<>(ConsentType.class);
    public final int source;
    public final Boolean dmaRegion;
    public final String policy;
    public final String serialized;

    public DmaConsent(EnumMap<ConsentType, ConsentStatus> statuses, int source, Boolean dmaRegion, String policy) {
        ConsentStatus adUserData = statuses.get(ConsentType.AD_USER_DATA);
        this.statuses.put(ConsentType.AD_USER_DATA, adUserData == null ? ConsentStatus.UNINITIALIZED : adUserData);
        this.source = source;
        this.dmaRegion = dmaRegion;
        this.policy = policy;
        // The stored form is built once here, so toString just returns it. For example, source 20
        // with GRANTED gives "20;1".
        serialized = source + ";" + this.statuses.get(ConsentType.AD_USER_DATA).code;
    }

    public DmaConsent(Boolean adUserData, int source, Boolean dmaRegion, String policy) {
        // null maps to UNINITIALIZED, true to GRANTED and false to DENIED.
        this(statusMap(adUserData == null ? ConsentStatus.UNINITIALIZED : adUserData ? ConsentStatus.GRANTED : ConsentStatus.DENIED),
                source, dmaRegion, policy);
    }

    private static EnumMap<ConsentType, ConsentStatus> statusMap(ConsentStatus adUserData) {
        EnumMap<ConsentType, ConsentStatus> map = new EnumMap<>(ConsentType.class);
        map.put(ConsentType.AD_USER_DATA, adUserData);
        return map;
    }

    /** null (never stored) gives source 100. */
    public static DmaConsent parse(String serialized) {
        if (serialized == null) {
            // The (Boolean) cast selects the Boolean constructor, because a bare null would also
            // match the EnumMap constructor.
            return new DmaConsent((Boolean) null, 100, null, null);
        }
        String[] parts = serialized.split(";");
        // The string must have an integer before the first ';' and at least one character after
        // it, otherwise the parse or the indexing throws. Only the first character of the code
        // part is read.
        return new DmaConsent(statusMap(ConsentCodes.fromChar(parts[1].charAt(0))), Integer.parseInt(parts[0]), null, null);
    }

    public static DmaConsent fromBundle(int source, Bundle bundle) {
        return new DmaConsent(statusMap(ConsentStatus.fromValue(bundle.getString(ConsentType.AD_USER_DATA.key))), source, null, null);
    }

    public static Boolean getAdPersonalization(Bundle bundle) {
        ConsentStatus status = ConsentStatus.fromValue(bundle.getString(ConsentType.AD_PERSONALIZATION.key));
        // The result is three-way: null when the bundle gives neither "granted" nor "denied".
        return status == ConsentStatus.UNINITIALIZED ? null : status == ConsentStatus.GRANTED;
    }

    @Override
    public String toString() {
        return serialized;
    }
}
