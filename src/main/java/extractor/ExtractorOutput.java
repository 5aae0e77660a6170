package extractor;

import android.util.SparseArray;

/** Where an extractor sends its tracks and its seek map. */
public class ExtractorOutput {

    public final SparseArray<TrackOutput> tracks = new SparseArray<>();
    /** The last seek map sent, or null. */
    public SeekMap currentSeekMap;

    /** The output of the track with this id, created on first use. */
    public TrackOutput track(int id) {
        // Gives the same output for an id every time, so one track's samples accumulate together.
        TrackOutput output = tracks.get(id);
        if (output == null) {
            output = new TrackOutput();
            tracks.put(id, output);
        }
        return output;
    }

    public void seekMap(SeekMap map) {
        // Replaces any earlier map; only the last one is kept.
        currentSeekMap = map;
    }
}
