package analytics;

import android.os.Bundle;

/** Receives events logged on the client side. */
public interface EventHook {

    /**
     * The event's time is not passed on; InterceptorAdapter drops it.
     */
    void onEvent(String origin, String name, Bundle params);
}
