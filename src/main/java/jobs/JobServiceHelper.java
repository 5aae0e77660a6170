package jobs;

import android.app.Service;

/** Holds the app's measurement job service for the job callbacks. */
public final class JobServiceHelper {

    public final Service service;

    /**
     * Holds a reference to the service for as long as the helper lives.
     */
    public JobServiceHelper(Service service) {
        this.service = service;
    }
}
