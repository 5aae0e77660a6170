package mapping

import flows.ValueCollector

/**
 * Maps each value before passing it on to [downstream]; [kind] picks the mapping. Kind 1 gives
 * the value's text (null stays null); any other kind passes the value on unchanged.
 */
class MappedCollector(private val downstream: ValueCollector, private val kind: Int) : ValueCollector {
    override suspend fun emit(value: Any?) {
        // Kind 1 turns 42 into "42"; a null stays null, never the text "null".
        downstream.emit(if (kind == 1) value?.toString() else value)
    }
}
