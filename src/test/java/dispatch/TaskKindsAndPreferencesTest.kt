/*
 * Robolectric tests for more TaskRunnable kinds and helpers: the preference store held by
 * ComponentAdapter, typeface and value delivery, a BoundedDispatcher worker on the main looper,
 * and removal of a network callback. The dispatcher test drives the shadowed main looper by hand,
 * so each worker turn can be checked.
 */
package dispatch

import android.graphics.Typeface
import android.os.Looper
import app.fonts.provider.ComponentAdapter
import app.fonts.provider.PreferenceStore
import app.runnables.TaskRunnable
import app.runnables.ValueConsumer
import dispatchers.LooperDispatcher
import fontrequest.FontRequestHolder
import netcallbacks.NetworkListener
import network.NetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import typeface.TypefaceCallback

@RunWith(RobolectricTestRunner::class)
class TaskKindsAndPreferencesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun preferenceStoreIsOneInstanceAndClears() {
        // Resetting the static instance makes getInstance build a fresh adapter instead of reusing
        // one from an earlier test.
        ComponentAdapter.instance = null
        val adapter = ComponentAdapter.getInstance(app)
        assertSame(adapter, ComponentAdapter.getInstance(app))
        val store = adapter.wrapped as PreferenceStore
        assertSame(PreferenceStore.getInstance(app), store)
        // commit writes synchronously, so the entries exist before clearPreferences runs.
        store.prefs.edit().putString("a", "1").putInt("b", 2).commit()
        adapter.clearPreferences()
        assertTrue(store.prefs.all.isEmpty())
        // The store's lock must be released once clearing ends.
        assertTrue(!store.lock.isLocked)
    }

    @Test
    fun typefaceAndValueGoToTheirCallbacks() {
        val got = mutableListOf<Any?>()
        TaskRunnable(0, FontRequestHolder(TypefaceCallback { got.add(it) }), Typeface.SERIF).run()
        // A holder with a null callback is expected to drop the typeface, so only SERIF is
        // recorded.
        TaskRunnable(0, FontRequestHolder(null), Typeface.MONOSPACE).run()
        TaskRunnable(1, ValueConsumer { got.add(it) }, "value").run()
        assertEquals(listOf<Any?>(Typeface.SERIF, "value"), got)
    }

    @Test
    fun boundedWorkerRuns16TasksThenRedispatchesAndSurvivesFailures() {
        val looper = shadowOf(Looper.getMainLooper())
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val failures = mutableListOf<Throwable>()
        // Task 2 throws, and the swapped handler collects that failure instead of letting it end
        // the test; finally restores the old handler.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> failures.add(e) }
        try {
            val dispatcher = BoundedDispatcher(LooperDispatcher(Looper.getMainLooper()), 1)
            val ran = mutableListOf<Int>()
            for (i in 1..17) dispatcher.dispatch(dispatcher, Runnable {
                ran.add(i)
                if (i == 2) throw IllegalStateException("task 2")
            })
            // All 17 tasks are queued before the looper runs. One looper message runs tasks 1 to
            // 16, and the failing task does not stop the rest, so the worker stops after 16 and
            // posts itself again.
            looper.runOneTask()
            assertEquals((1..16).toList(), ran)
            assertEquals("task 2", failures.single().message)
            // The re-posted turn runs task 17 and leaves the looper idle.
            looper.runOneTask()
            assertEquals((1..17).toList(), ran)
            assertTrue(looper.isIdle)
            // The drained worker was counted out, so a new task starts a new one.
            dispatcher.dispatch(dispatcher, Runnable { ran.add(18) })
            looper.idle()
            assertEquals(18, ran.last())
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
    }

    @Test
    fun otherKindUnregistersTheNetworkCallback() {
        val monitor = NetworkMonitor(app)
        val listener = NetworkListener()
        monitor.connectivityManager.registerDefaultNetworkCallback(listener)
        val shadow = shadowOf(monitor.connectivityManager)
        assertTrue(listener in shadow.networkCallbacks)
        // Kind 99, given a listener and a monitor, is expected to unregister the listener from the
        // monitor's ConnectivityManager.
        TaskRunnable(99, listener, monitor).run()
        assertTrue(listener !in shadow.networkCallbacks)
    }
}
