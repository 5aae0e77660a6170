package coroutines

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A call that completes once, with a value, a failure or a cancellation, which [await] gives
 * back. A resume after cancellation is ignored; a second resume throws.
 */
class PendingCall<T> : Continuation<T> {
    private val done = CountDownLatch(1)
    private var outcome: Result<T>? = null

    @Volatile
    var isCancelled = false
        private set

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    override fun resumeWith(result: Result<T>) {
        synchronized(this) {
            // A late resume after cancel is dropped; outcome already holds the cancellation.
            if (isCancelled) return
            check(outcome == null) { "Already resumed" }
            outcome = result
        }
        // Released outside the lock; await() reads outcome under the same lock, so it sees the
        // write.
        done.countDown()
    }

    /** Cancels the call unless it is complete; returns whether it did. */
    fun cancel(cause: Throwable?): Boolean {
        synchronized(this) {
            // A completed call stays as it was, and cancel returns false.
            if (outcome != null) return false
            isCancelled = true
            outcome = Result.failure(CancellationException("Call cancelled").apply { if (cause != null) initCause(cause) })
        }
        done.countDown()
        return true
    }

    /** Blocks until the call completes; returns its value or throws its failure. */
    fun await(): T {
        done.await()
        // outcome is set before every countDown, so !! cannot fail here.
        return synchronized(this) { outcome!! }.getOrThrow()
    }
}
