// Stand-in for Google Play services' measurement init params: version, origin and consent bundle.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public final class zzdh {

    public final long zza;
    public final String zze;
    public final Bundle zzg;

    public zzdh(long version, String origin, Bundle consent) {
        zza = version;
        zze = origin;
        zzg = consent;
    }
}
