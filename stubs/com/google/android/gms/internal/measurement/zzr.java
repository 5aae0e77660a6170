// Stand-in for Google Play services' measurement log sink: a level, a message and its arguments.
package com.google.android.gms.internal.measurement;

import java.util.List;

public interface zzr {

    void zza(int level, String message, List<Object> args, boolean serviceSide, boolean isInternal);
}
