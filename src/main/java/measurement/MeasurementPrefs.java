/*
 * Wraps the measurement SharedPreferences file and the typed values kept in it, including session
 * timing, identity strings, the last link, storage consent, the measurement-enabled flag and
 * per-source trigger URI times. preferences stays null until start-up assigns it, and the readers
 * below use it directly, so they need the file opened first. Consent is parsed again from the file
 * on every getConsent call.
 */
package measurement;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import health.HealthMonitor;
import prefs.StringPreference;

/** The measurement SharedPreferences and the values kept in them. Start-up opens the file. */
public final class MeasurementPrefs extends ScionComponent {

    /**
     * The limit is 30 minutes, and isSessionExpired compares idle time against it.
     */
    static final long SESSION_TIMEOUT_MS = 1_800_000L;

    public SharedPreferences preferences;
    /** As before this start. */
    public boolean hasBeenOpened;
    public HealthMonitor healthMonitor;
    public final LongPreference firstOpenTime = new LongPreference(this, "first_open_time", 0L);
    public final LongPreference sessionId = new LongPreference(this, "session_id", 0L);
    public final LongPreference lastActiveTime = new LongPreference(this, "last_active_time", 0L);
    public final StringPreference appInstanceIdPref = new StringPreference(this, "app_instance_id");
    public final StringPreference rolloutsPref = new StringPreference(this, "feature_rollouts");
    public final StringPreference adPersonalizationPref = new StringPreference(this, "allow_personalized_ads");
    public final StoredValue<String> lastLink = new StoredValue<>(this, "last_link", null);
    public final StoredValue<Long> lastLinkTime = new StoredValue<>(this, "last_link_time", 0L);
    /** The session's data: the last link and its time; clearing it removes both. */
    public final StringPreference sessionPref = new StringPreference(this, "last_link") {
        @Override
        public void set(String value) {
            super.set(value);
            // Clearing the link also clears its time, so no time is left behind for a missing
            // link. Setting a link leaves the stored time unchanged.
            if (value == null) {
                lastLinkTime.store(null);
            }
        }
    };
    public final StoredValue<Boolean> startedPref = new StoredValue<>(this, "started", false);
    public final StoredValue<Boolean> consentFlagPref = new StoredValue<>(this, "deferred_analytics_collection", false);

    public MeasurementPrefs(MeasurementHost host) {
        super(host);
    }

    public SharedPreferences getPrefs() {
        return preferences;
    }

    /** Where consent platforms keep the IAB TCF values. */
    public SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.context);
    }

    public ConsentSettings getConsent() {
        // A file with no consent written gives a null string and source 100, so both types read
        // UNINITIALIZED.
        return ConsentSettings.parse(preferences.getString("consent_settings", null), preferences.getInt("consent_source", 100));
    }

    public Boolean getMeasurementEnabled() {
        // The result is three-way, with null meaning never set, so callers can fall back to the
        // manifest. The true default is never used because contains is checked first.
        return preferences.contains("measurement_enabled") ? preferences.getBoolean("measurement_enabled", true) : null;
    }

    public void setDeferredCollection(boolean deferred) {
        consentFlagPref.store(deferred);
    }

    /** The newest processed trigger URI time of each source, stored as "source=time,...". */
    public SparseArray<Long> getTriggerUriTimestamps() {
        SparseArray<Long> timestamps = new SparseArray<>();
        String stored = preferences.getString("trigger_uri_timestamps", "");
        // Splitting the empty default would give one empty entry that cannot be parsed, so an
        // empty string is treated as no entries.
        for (String entry : stored.isEmpty() ? new String[0] : stored.split(",")) {
            String[] parts = entry.split("=");
            // For example, "1=500,2=900" gives source 1 at 500 and source 2 at 900. Each entry
            // must be one integer and one long joined by '='.
            timestamps.put(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
        }
        return timestamps;
    }

    public void setTriggerUriTimestamps(SparseArray<Long> timestamps) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < timestamps.size(); i++) {
            // SparseArray iterates in ascending key order, so the output is sorted by source. For
            // example, entries added as 2→900 then 1→500 are written as "1=500,2=900".
            out.append(i == 0 ? "" : ",").append(timestamps.keyAt(i)).append('=').append(timestamps.valueAt(i));
        }
        preferences.edit().putString("trigger_uri_timestamps", out.toString()).apply();
    }

    public boolean isSessionExpired(long nowMillis) {
        // The comparison is strict, so exactly 30 minutes idle still counts as the same session. A
        // last active time never set reads 0, which makes any current time count as expired.
        return nowMillis - lastActiveTime.get() > SESSION_TIMEOUT_MS;
    }
}
