package futures

import java.util.concurrent.CompletableFuture

/** Completes [future], once, with a value or a failure. */
class ResultCompleter {
    @JvmField
    val future = CompletableFuture<Any?>()

    /**
     * Returns false when the future was already completed, and the value is then dropped.
     */
    fun set(value: Any?): Boolean = future.complete(value)

    fun setException(error: Throwable): Boolean = future.completeExceptionally(error)
}
