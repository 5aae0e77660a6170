// Stand-in for Google Play services' client upload eligibility values.
package com.google.android.gms.internal.measurement;

public enum zzih {
    CLIENT_UPLOAD_ELIGIBLE,
    MISSING_JOB_SCHEDULER,
    MISSING_JOB_SERVICE
}
