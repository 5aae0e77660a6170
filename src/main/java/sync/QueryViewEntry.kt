package sync

/** A listened query's entry in the sync state: its view. */
class QueryViewEntry(@JvmField val view: SyncView)
