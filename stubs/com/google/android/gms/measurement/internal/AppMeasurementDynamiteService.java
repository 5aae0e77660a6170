// Stand-in for Google Play services' measurement dynamite service: holds the measurement host it serves.
package com.google.android.gms.measurement.internal;

import measurement.MeasurementHost;

public final class AppMeasurementDynamiteService {

    public final MeasurementHost a;

    public AppMeasurementDynamiteService(MeasurementHost host) {
        a = host;
    }
}
