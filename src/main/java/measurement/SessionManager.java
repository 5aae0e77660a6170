/*
 * Owns the SessionTimer and passes itself to it, so the timer reaches the host through this
 * component.
 */
package measurement;

/** Keeps the measurement session. */
public final class SessionManager extends ScionComponent {

    public final SessionTimer timer = new SessionTimer(this);

    public SessionManager(MeasurementHost host) {
        super(host);
    }
}
