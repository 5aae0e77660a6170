package subtitles

/** Subtitle cues keyed by event times, in microseconds. */
interface TimedSubtitle {
    /** Number of event times. */
    fun eventTimeCount(): Int

    /** Index of the first event after [timeUs], or -1 when there is none. */
    fun nextEventIndex(timeUs: Long): Int

    /** Time of the event at [index]. */
    fun eventTime(index: Int): Long

    /** Cues shown at [timeUs]. */
    fun cuesAt(timeUs: Long): List<*>
}
