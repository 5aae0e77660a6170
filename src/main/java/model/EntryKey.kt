package model

import collection.KeyMap
import collection.KeySet

/** The key of one document: its path. Keys sort by path. */
data class EntryKey(val path: PathSegments) : Comparable<EntryKey> {
    /**
     * Keys order exactly as their paths do.
     */
    override fun compareTo(other: EntryKey): Int = path.compareTo(other.path)

    companion object {
        /** The empty set of keys, which every key set is built from. */
        @JvmField
        val EMPTY_SET = KeySet(KeyMap())
    }
}
