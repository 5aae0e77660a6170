package app.fonts.provider

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.ReentrantLock

/**
 * The app's preference store: one SharedPreferences file, read and written under lock. prepare()
 * opens the file; refresh() reloads it from disk, taking in writes made by other processes.
 */
class PreferenceStore private constructor(private val context: Context) {
    @JvmField
    val lock = ReentrantLock()

    /**
     * Set by prepare() or refresh(); reading it before either throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences
        private set

    fun prepare() {
        lock.lock()
        try {
            // Opens the file only once, so a later prepare() keeps whatever instance refresh()
            // last set.
            if (!this::prefs.isInitialized) {
                prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            }
        } finally {
            lock.unlock()
        }
    }

    fun refresh() {
        lock.lock()
        try {
            // MODE_MULTI_PROCESS makes the platform check the file on disk again even though it
            // is already loaded.
            @Suppress("DEPRECATION")
            prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS)
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private const val FILE_NAME = "app.fonts.provider.preferences"

        /**
         * Read and written only inside the synchronized getInstance.
         */
        private var instance: PreferenceStore? = null

        /** The one store of the app, kept with the application context. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PreferenceStore =
            instance ?: PreferenceStore(context.applicationContext).also { instance = it }
    }
}
