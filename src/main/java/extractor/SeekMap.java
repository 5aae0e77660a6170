package extractor;

/** What an extractor sends to its output to tell how the media can be sought. */
public abstract class SeekMap {

    /** The duration, or -9223372036854775807L when unknown. */
    public final long durationUs;

    protected SeekMap(long durationUs) {
        // Holds only the duration; subclasses add how to seek.
        this.durationUs = durationUs;
    }
}
