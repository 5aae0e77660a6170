// Stand-in for a Google Play services feature-flag accessor: zzb() reads the flag from a JVM system property, on unless set to false.
package com.google.android.gms.internal.measurement;

public final class zzqr {

    private zzqr() {
    }

    public static boolean zzb() {
        return !"false".equals(System.getProperty("measurement.client.flag"));
    }
}
