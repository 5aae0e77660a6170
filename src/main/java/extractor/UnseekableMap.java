package extractor;

/** A seek map for media that can only be read from its start. */
public final class UnseekableMap extends SeekMap {

    public UnseekableMap(long durationUs) {
        // Only the duration is kept; there are no seek points.
        super(durationUs);
    }
}
