package storage

import collection.KeyMap
import model.IndexPosition
import model.IndexSpec
import model.PathSegments
import sync.QueryTarget

/**
 * The store of a database's indexes: the collection parent index, which lists the parents of
 * every collection id, and the field indexes with their entries and offsets.
 */
interface IndexStore {
    fun start()

    fun addToCollectionParentIndex(path: PathSegments)

    fun getCollectionParents(collectionId: String): List<*>

    fun addFieldIndex(index: IndexSpec)

    fun deleteFieldIndex(index: IndexSpec)

    fun deleteAllFieldIndexes()

    fun getFieldIndexes(): Collection<*>

    fun createTargetIndexes(target: QueryTarget)

    /** The index type that serves the target. */
    fun indexTypeOf(target: QueryTarget): Int

    /** The documents the indexes match for the target, or null when they cannot serve it. */
    fun getDocumentsMatching(target: QueryTarget): List<*>?

    fun minOffsetForTarget(target: QueryTarget): IndexPosition

    /**
     * A result of IndexPosition.NONE means nothing in the group is indexed yet.
     */
    fun minOffsetForGroup(collectionGroup: String): IndexPosition

    /** The collection group whose index entries are the oldest, or null when none needs it. */
    fun nextCollectionGroupToUpdate(): String?

    fun updateCollectionGroup(collectionGroup: String, offset: IndexPosition)

    fun updateIndexEntries(entries: KeyMap)
}
