package extractor;

/** A seek map from cue points: each cue's time and the absolute position to read from. */
public final class CueSeekMap extends SeekMap {

    public final long[] timesUs;
    public final long[] positions;

    /**
     * timesUs and positions are parallel arrays: entry i of each describes one cue.
     */
    public CueSeekMap(long durationUs, long[] timesUs, long[] positions) {
        super(durationUs);
        this.timesUs = timesUs;
        this.positions = positions;
    }
}
