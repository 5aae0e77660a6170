package measurement;

/** start begins a new session when the last expired, and marks activity. */
public final class SessionTimer {

    private final SessionManager sessions;

    SessionTimer(SessionManager sessions) {
        this.sessions = sessions;
    }

    /** A new session's id is its start time in seconds. */
    public void start() {
        MeasurementHost host = sessions.host;
        host.scheduler.checkOnWorkerThread();
        MeasurementPrefs prefs = host.prefs;
        long now = System.currentTimeMillis();
        // Checked against the previous activity time, before lastActiveTime is updated below.
        if (prefs.isSessionExpired(now)) {
            // Example: now = 12,345,678 ms gives session id 12,345.
            prefs.sessionId.set(now / 1000L);
            host.logger.verbose.logValue(now / 1000L, "New session started, id");
        }
        // Updated on every call, whether or not a new session started.
        prefs.lastActiveTime.set(now);
    }
}
