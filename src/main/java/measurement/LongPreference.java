/*
 * Reads and writes one long under a fixed key in the prefs' SharedPreferences, returning the
 * default while nothing is stored. Both get and set go through getPrefs on every call, so start-up
 * must open the file first.
 */
package measurement;

/** One long in the measurement prefs. */
public final class LongPreference {

    private final MeasurementPrefs prefs;
    private final String key;
    private final long defaultValue;

    public LongPreference(MeasurementPrefs prefs, String key, long defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public long get() {
        return prefs.getPrefs().getLong(key, defaultValue);
    }

    public void set(long value) {
        prefs.getPrefs().edit().putLong(key, value).apply();
    }
}
