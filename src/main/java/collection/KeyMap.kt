package collection

import model.EntryKey
import java.util.Collections
import java.util.TreeMap

/** An immutable map sorted by key: insert returns a new map and leaves this one as it was. */
class KeyMap private constructor(private val map: TreeMap<EntryKey, Any?>) {
    constructor() : this(TreeMap())

    fun size(): Int = map.size

    fun insert(key: EntryKey, value: Any?): KeyMap {
        // Returns the same instance when nothing changes, so callers can detect a no-op insert by
        // identity.
        if (map.containsKey(key) && map[key] == value) return this
        // Copies the whole tree, so each insert costs O(n) and this map stays unchanged.
        val copy = TreeMap(map)
        copy[key] = value
        return KeyMap(copy)
    }

    /** The keys in order. */
    fun keys(): Iterator<EntryKey> = Collections.unmodifiableSet(map.keys).iterator()
}
