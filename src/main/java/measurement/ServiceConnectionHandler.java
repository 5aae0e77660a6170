package measurement;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import app.runnables.TaskRunnable;
import connection.DisconnectReason;

/** The client's binding to the app's measurement service; connect and disconnect go on to the worker. */
public final class ServiceConnectionHandler implements ServiceConnection {

    /** Disconnect code for a service that went away. */
    static final int SERVICE_GONE = 7777;

    public final ServiceClient client;

    public ServiceConnectionHandler(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Any other binder is ignored. service stays null and queued work keeps waiting.
        if (!(binder instanceof MeasurementService)) {
            client.host.logger.error.logValue(name, "Bound service is not a MeasurementService");
            return;
        }
        // Set on the binder thread right away; the queued work is run by the worker task posted
        // next.
        client.service = (MeasurementService) binder;
        client.host.scheduler.post(new TaskRunnable(14, name, this));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Nothing is changed on this thread; the worker task receives the disconnect reason.
        client.host.scheduler.post(new TaskRunnable(15, new DisconnectReason(SERVICE_GONE), this));
    }
}
