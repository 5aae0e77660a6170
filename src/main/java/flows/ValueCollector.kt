package flows

/** Receives the values of a [ValueStream], one at a time. */
fun interface ValueCollector {
    /**
     * Suspends, so a slow collector holds back the stream that emits to it.
     */
    suspend fun emit(value: Any?)
}
