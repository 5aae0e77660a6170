package network;

import android.content.Context;
import android.net.ConnectivityManager;

/** Follows the device's network through the system's ConnectivityManager. */
public final class NetworkMonitor {
    public final ConnectivityManager connectivityManager;

    public NetworkMonitor(Context context) {
        // The cast is needed because getSystemService returns Object.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
