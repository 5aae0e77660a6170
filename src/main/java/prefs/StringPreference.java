/*
 * Reads and writes the string stored under key in the prefs object's preferences; get returns null
 * while the key is unset.
 */
package prefs;

import measurement.MeasurementPrefs;

/** One string in the measurement prefs; null removes it. */
public class StringPreference {

    private final MeasurementPrefs prefs;
    private final String key;

    public StringPreference(MeasurementPrefs prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    public String get() {
        return prefs.getPrefs().getString(key, null);
    }

    public void set(String value) {
        prefs.getPrefs().edit().putString(key, value).apply();
    }
}
