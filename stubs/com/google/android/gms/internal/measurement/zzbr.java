// Stand-in for Google Play services' install referrer service interface: one call with a request bundle.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

public interface zzbr {

    Bundle zze(Bundle request) throws RemoteException;
}
