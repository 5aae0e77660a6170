/*
 * Robolectric tests for ComponentAdapter wrapping many kinds of object, such as manifest metadata,
 * a cue list, a dialog page, an encoder config, a stream, a data flow, a future, a provider
 * client, a page manager, a load tracker and a pending coroutine call. Each test checks what the
 * adapter's methods return and what reaches the wrapped object. The local Fonts provider echoes
 * its query inputs so the font query's arguments can be read back. The loader test resets a shared
 * static gate in finally so its state does not carry into other tests.
 */
package roles

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.fonts.provider.ComponentAdapter
import com.google.android.gms.tasks.Task
import coroutines.PendingCall
import datastore.DataStream
import encoding.EncoderConfig
import encoding.ValueEncoder
import flows.ValueCollector
import fragments.DialogPage
import fragments.LaunchedRequest
import fragments.Page
import fragments.PageManager
import futures.ResultCompleter
import loading.LoaderGate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import results.ActivityOutcome
import sources.LoadTracker
import upstream.LoadTask
import upstream.TaskLoader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.ConcurrentModificationException
import java.util.concurrent.CancellationException
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class RolesTest {
    /**
     * Answers each query with one row joining the last path segment, the selection and the
     * selection arguments with "|", so the test sees what the adapter sent.
     */
    class Fonts : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("q")).apply { addRow(arrayOf(u.lastPathSegment + "|" + s + "|" + a!!.joinToString())) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Returns what the block threw, or null, so tests can check exception types without
     * assertThrows.
     */
    private fun thrown(block: () -> Unit): Throwable? = try { block(); null } catch (e: Throwable) { e }

    @Test
    fun sessionsEnabledFromMetaData() {
        // Without the metadata key, the result is null rather than a default.
        assertNull(ComponentAdapter(app, 26).getSessionsEnabled())
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("firebase_sessions_enabled", false) }
        assertEquals(false, ComponentAdapter(app, 26).getSessionsEnabled())
    }

    @Test
    fun oneCueSubtitle() {
        val cues = listOf("cue")
        val subtitle = ComponentAdapter(cues)
        // One cue list means one event at time 0: index 0 is next for times before 0, and there is
        // none (-1) from 0 on.
        assertEquals(1, subtitle.eventTimeCount())
        assertEquals(0, subtitle.nextEventIndex(-1))
        assertEquals(-1, subtitle.nextEventIndex(0))
        assertEquals(0L, subtitle.eventTime(0))
        // Index 1 is out of range and raises IllegalArgumentException.
        assertTrue(thrown { subtitle.eventTime(1) } is IllegalArgumentException)
        assertSame(cues, subtitle.cuesAt(0))
        // Before the first event there are no cues; from 0 on, the same list instance is returned.
        assertTrue(subtitle.cuesAt(-1).isEmpty())
    }

    @Test
    fun dialogObserverRequestAndStream() {
        // A null change, a page not shown as a dialog, and a dialog page with a view all pass;
        // only the dialog page without a view throws.
        ComponentAdapter(DialogPage(true)).onChanged(null)
        ComponentAdapter(DialogPage(false)).onChanged(Any())
        ComponentAdapter(DialogPage(true).apply { view = View(app) }).onChanged(Any())
        assertTrue(thrown { ComponentAdapter(DialogPage(true)).onChanged(Any()) } is IllegalStateException)

        // Encoders are looked up by class, so String gives "s:a"; Integer has no encoder, and the
        // error names java.lang.Integer.
        val request = ComponentAdapter(EncoderConfig(mapOf(String::class.java to ValueEncoder { "s:$it" }))).createRequest()
        assertEquals("s:a", request.encode("a"))
        assertTrue(thrown { request.encode(1) }!!.message!!.contains("java.lang.Integer"))

        val stream = ByteArrayInputStream(ByteArray(1))
        val holder = ComponentAdapter(stream)
        // The stream is handed out once; a second take returns null.
        assertSame(stream, holder.takeStream())
        assertNull(holder.takeStream())
    }

    @Test
    fun mappedCollectAndAttach() {
        val seen = ArrayList<Any?>()
        val call = PendingCall<Unit>()
        // Non-null values reach the collector as strings, while null passes through: 1, null, "x"
        // become "1", null, "x".
        suspend { ComponentAdapter(DataStream(1, null, "x")).collect(ValueCollector { seen.add(it) }) }.startCoroutine(call)
        call.await()
        assertEquals(listOf("1", null, "x"), seen)

        val completer = ResultCompleter()
        // attach passes the completer to the lambda and returns its tag; the lambda's "v" is what
        // the future then holds.
        assertEquals("tag", ComponentAdapter { c: Any? -> (c as ResultCompleter).set("v"); "tag" }.attach(completer))
        assertEquals("v", completer.future.get())
    }

    @Test
    fun fontsProviderQueryAndClose() {
        // Registers Fonts under the authority so the client below talks to it.
        Robolectric.setupContentProvider(Fonts::class.java, "fonts.test")
        val client = app.contentResolver.acquireContentProviderClient("fonts.test")!!
        val source = ComponentAdapter(client)
        // The adapter selects on "query = ?" with the given arguments, echoed back as "font|query
        // = ?|Roboto".
        val cursor = source.query(Uri.parse("content://fonts.test/font"), null, arrayOf("Roboto"))!!
        assertTrue(cursor.moveToFirst())
        assertEquals("font|query = ?|Roboto", cursor.getString(0))
        // Closing the adapter releases the provider client.
        source.close()
        assertTrue(shadowOf(client).isReleased)
        // Without a client, query returns null and close does nothing.
        assertNull(ComponentAdapter().query(Uri.EMPTY, null, null))
        ComponentAdapter().close()
    }

    @Test
    fun outcomeGoesToLatestLaunch() {
        val got = ArrayList<String>()
        val manager = PageManager()
        // Pages a and b record request code, result code and intent action.
        for (id in listOf("a", "b")) manager.store.add(object : Page {
            override val who = id
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { got.add("$id$requestCode$resultCode${data?.action}") }
        })
        // Launches are used newest first; z has no page.
        manager.launchedRequests.add(LaunchedRequest("a", 1))
        manager.launchedRequests.add(LaunchedRequest("b", 2))
        manager.launchedRequests.add(LaunchedRequest("z", 3))
        val adapter = ComponentAdapter(manager)
        // Outcome i carries result code i. 0 goes to z and is logged as unknown, 1 goes to b with
        // request 2, and 2 goes to a with request 1. 3 finds no launch left and is logged.
        repeat(4) { adapter.onOutcome(ActivityOutcome(it, Intent("go"))) }
        assertEquals(listOf("b21go", "a12go"), got)
        val logs = ShadowLog.getLogsForTag("FragmentManager").map { it.msg }
        assertTrue(logs[0].endsWith("unknown Fragment z"))
        assertTrue(logs[1].startsWith("No Activities were started"))
    }

    @Test
    fun loaderCallbacks() {
        val errors = ArrayList<IOException>()
        val tracker = LoadTracker { errors.add(it) }
        val adapter = ComponentAdapter(tracker)
        val task = object : LoadTask {}
        try {
            // While the static gate is closed, completion reports an error caused by
            // ConcurrentModificationException instead of completing.
            adapter.onLoadCompleted(task, 0, 0)
            assertTrue(errors.single().cause is ConcurrentModificationException)
            assertFalse(tracker.isComplete)
            adapter.onLoadCanceled(task, 0, 0, true)
            // Opening the gate under its lock lets the next completion mark the tracker complete.
            synchronized(LoaderGate.LOCK) { LoaderGate.loaded = true }
            adapter.onLoadCompleted(task, 0, 0)
            assertTrue(tracker.isComplete)
            val error = IOException("x")
            // A load error is reported to the tracker and answered with NO_RETRY.
            assertSame(TaskLoader.NO_RETRY, adapter.onLoadError(task, 0, 0, error, 1))
            assertEquals(listOf(errors[0], error), errors)
        } finally {
            // Closes the static gate again so later tests start closed.
            LoaderGate.loaded = false
        }
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun taskCompletionResumesCall() {
        // Builds a task, lets finish settle it, and hands it to the adapter that resumes call.
        fun run(finish: (Task<Any?>) -> Unit): PendingCall<Any?> {
            val call = PendingCall<Any?>()
            val task = Task<Any?>().also(finish)
            ComponentAdapter(call).onComplete(task)
            return call
        }
        // A result resumes the call with that value.
        assertEquals("r", run { it.setResult("r") }.await())
        val failure = IllegalStateException("no")
        // A failure resumes the call with the same exception instance.
        assertSame(failure, thrown { run { it.setException(failure) }.await() })
        val cancelled = run { it.cancel() }
        // A cancelled task cancels the call, and await then throws CancellationException.
        assertTrue(cancelled.isCancelled)
        assertTrue(thrown { cancelled.await() } is CancellationException)
        // A late resume of a cancelled call is ignored.
        cancelled.resumeWith(Result.success("late"))
        // Resuming a call that the task already completed throws IllegalStateException.
        assertTrue(thrown { run { it.setResult(1) }.resumeWith(Result.success(2)) } is IllegalStateException)
    }
}
