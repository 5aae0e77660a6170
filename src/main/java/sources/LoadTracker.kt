package sources

/** Tracks one load: errors go to [listener], and [complete] marks it done. */
class LoadTracker(@JvmField val listener: LoadErrorListener) {
    /**
     * Volatile so that complete() on one thread is seen by readers on another. Nothing resets it
     * to false.
     */
    @Volatile
    var isComplete = false
        private set

    fun complete() {
        isComplete = true
    }
}
