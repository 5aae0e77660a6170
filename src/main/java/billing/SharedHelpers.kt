package billing

object SharedHelpers {

    /** Puts first under firstKey and second under secondKey. */
    fun putPair(first: Any, map: MutableMap<String, Any>, firstKey: String, second: Any, secondKey: String) {
        // With equal keys, second overwrites first and only the second value remains.
        map[firstKey] = first
        map[secondKey] = second
    }
}
