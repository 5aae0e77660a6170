package measurement;

import android.os.Bundle;

/** Takes events in place of the service, once the app sets one. */
public interface EventInterceptor {

    /**
     * Receives each event with its origin, name, params and time.
     */
    void interceptEvent(String origin, String name, Bundle params, long timeMillis);
}
