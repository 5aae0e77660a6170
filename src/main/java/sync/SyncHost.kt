package sync

/** Keeps the local views of listened queries in sync with the server; it holds the sync state. */
class SyncHost {
    private val state = SyncState()

    /**
     * This is the same SyncState every time, not a copy, so changes made through it persist.
     */
    fun currentState(): SyncState = state
}
