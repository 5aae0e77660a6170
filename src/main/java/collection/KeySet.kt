package collection

import model.EntryKey

/** An immutable sorted set of keys, held as the keys of a KeyMap: insert returns a new set. */
class KeySet(@JvmField val backing: KeyMap) {
    fun insert(key: EntryKey): KeySet {
        val inserted = backing.insert(key, null)
        // Returns the same set when the key was already present, matching KeyMap's identity check.
        return if (inserted === backing) this else KeySet(inserted)
    }

    operator fun iterator(): Iterator<EntryKey> = backing.keys()
}
