package sync

import model.PathSegments

/** A query listened to, over the documents of the collection at path. */
data class SyncQuery(val path: PathSegments)
