package flows

/** A cold stream of values, sent to a collector each time it is collected. */
interface ValueStream {
    /**
     * Cold: each call to collect starts the values again from the first.
     */
    suspend fun collect(collector: ValueCollector)
}
