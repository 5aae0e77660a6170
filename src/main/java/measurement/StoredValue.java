/*
 * Reads and writes one key of the measurement prefs. Writing picks the typed put from the value's
 * runtime class. Reading returns the default when the key is absent.
 */
package measurement;

import android.content.SharedPreferences;

/** One String, Long or Boolean value in the measurement prefs. */
public final class StoredValue<T> {

    private final MeasurementPrefs prefs;
    private final String key;
    private final T defaultValue;

    public StoredValue(MeasurementPrefs prefs, String key, T defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /** A null value removes the key. */
    public void store(T value) {
        SharedPreferences.Editor editor = prefs.getPrefs().edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Any value that is not a Long or Boolean, null included, is written here after a cast
            // to String.
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public T read() {
        Object value = prefs.getPrefs().getAll().get(key);
        return value != null ? (T) value : defaultValue;
    }
}
