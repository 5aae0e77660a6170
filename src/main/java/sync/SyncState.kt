package sync

/** What the sync host tracks: limbo documents and queries by target id, and each query's view. */
class SyncState {
    @JvmField
    val limboByTarget = HashMap<Int, LimboEntry>()

    @JvmField
    val queriesByTarget = HashMap<Int, MutableList<SyncQuery>>()

    /**
     * SyncQuery is a data class, so queries with equal paths share one entry.
     */
    @JvmField
    val viewsByQuery = HashMap<SyncQuery, QueryViewEntry>()
}
