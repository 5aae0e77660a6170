package sync

import collection.KeySet

/** The view of one query: syncedDocuments are the keys the server has confirmed. */
class SyncView(@JvmField var syncedDocuments: KeySet)
