package extractor;

/** A seek map for media that can only be read from its start. */
public final class UnseekableMap {

    /** The duration, or -9223372036854775807L when unknown. */
    public final long durationUs;

    public UnseekableMap(long durationUs) {
        this.durationUs = durationUs;
    }
}
