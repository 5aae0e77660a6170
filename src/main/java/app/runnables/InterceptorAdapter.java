/*
 * Adapts the measurement EventInterceptor to the app's EventHook, passing each intercepted event's
 * origin, name and params straight through.
 */
package app.runnables;

import analytics.EventHook;
import android.os.Bundle;
import measurement.EventInterceptor;

/** Hands intercepted events to the app's event hook. */
public final class InterceptorAdapter implements EventInterceptor {

    private final EventHook hook;

    public InterceptorAdapter(EventHook hook) {
        this.hook = hook;
    }

    @Override
    public void interceptEvent(String origin, String name, Bundle params, long timeMillis) {
        // The event's timeMillis is not passed on.
        hook.onEvent(origin, name, params);
    }
}
