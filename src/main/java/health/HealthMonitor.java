package health;

import measurement.MeasurementPrefs;

/** Where the measurement health counters live in the prefs, and the interval they cover. */
public final class HealthMonitor {

    /**
     * startKey, countKey and valueKey name entries inside prefs.
     */
    public MeasurementPrefs prefs;
    public String startKey;
    public String countKey;
    public String valueKey;
    /** Milliseconds, more than 0. */
    public long interval;
}
