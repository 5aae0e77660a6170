package measurement;

import android.content.SharedPreferences;

/** Reloads the TCF data shortly after an IAB TCF value changes. */
public final class TcfPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final ScionFrontend frontend;

    public TcfPreferenceListener(ScionFrontend frontend) {
        this.frontend = frontend;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key, which Android sends when prefs are cleared, is ignored.
        if (key != null && key.startsWith("IABTCF_")) {
            // tcfTask must be set before any IABTCF_ change arrives; the reload runs 500 ms later.
            frontend.tcfTask.schedule(500L);
        }
    }
}
