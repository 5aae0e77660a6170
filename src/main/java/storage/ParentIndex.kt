package storage

import model.PathSegments

/**
 * The collection parent index held in memory: for each collection id, the parent paths of the
 * collections with that id.
 */
class ParentIndex(initialCapacity: Int) {
    @JvmField
    val entries = HashMap<String, HashSet<PathSegments>>(initialCapacity)

    /** Files the parent of a collection path under its last segment, the collection id. */
    fun add(path: PathSegments) {
        // The HashSet drops repeats: adding rooms/abc/messages twice keeps one rooms/abc under
        // messages.
        entries.getOrPut(path.lastSegment()) { HashSet() }.add(path.parent())
    }
}
