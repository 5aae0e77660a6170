package measurement;

import com.google.android.gms.internal.measurement.zzdh;

/** What start-up is asked with: the SDK version bundled with the app, and the init params (may be null). */
public final class InitRequest {

    public final long sdkVersion;
    public final zzdh params;

    /**
     * Both fields are set once here; params may be null.
     */
    public InitRequest(long sdkVersion, zzdh params) {
        this.sdkVersion = sdkVersion;
        this.params = params;
    }
}
