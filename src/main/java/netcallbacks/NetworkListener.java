package netcallbacks;

import android.net.ConnectivityManager;

/**
 * A network callback that a NetworkMonitor registers; the app overrides the events it follows.
 * It is also the token the monitor unregisters.
 */
public class NetworkListener extends ConnectivityManager.NetworkCallback {
}
