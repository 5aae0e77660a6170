package model

/** A slash-separated path held as its segments, for example rooms/abc/messages. */
data class PathSegments(val segments: List<String>) : Comparable<PathSegments> {
    /**
     * Throws IndexOutOfBoundsException on an empty path, and parent() fails on one too.
     */
    fun lastSegment(): String = segments[segments.size - 1]

    /** The path without its last segment. */
    fun parent(): PathSegments = PathSegments(segments.subList(0, segments.size - 1).toList())

    /** Segment by segment; a path sorts before the longer paths it starts. */
    override fun compareTo(other: PathSegments): Int {
        for (i in 0 until minOf(segments.size, other.segments.size)) {
            val order = segments[i].compareTo(other.segments[i])
            if (order != 0) return order
        }
        // Every shared segment matched, so length decides: a/b sorts before a/b/c.
        return segments.size.compareTo(other.segments.size)
    }

    override fun toString(): String = segments.joinToString("/")
}
