package mkv;

import android.util.SparseArray;
import common.LongList;
import extractor.ExtractorOutput;
import extractor.ExtractorSource;
import java.io.IOException;
import media.ParseError;

/**
 * The state of a Matroska extractor while it reads elements, and the helpers its element
 * processor calls. Times are in microseconds unless a name says otherwise.
 */
public class MkvReader {

    public final ExtractorOutput output;
    /** When set, the seek map waits for the Cues instead of going out unseekable. */
    public final boolean seekForCuesEnabled;
    public final SparseArray<MkvTrack> tracks = new SparseArray<>();
    public final ScratchBuffer scratch = new ScratchBuffer(4);
    public final ScratchBuffer seekEntryIdBytes = new ScratchBuffer(4);
    public final ScratchBuffer blockAdditionalData = new ScratchBuffer(0);
    public final VarintReader varintReader = new VarintReader();

    /** Nanoseconds per timecode unit; Matroska's default is 1 ms. */
    public long timecodeScale = 1_000_000L;
    public long durationUs = -9223372036854775807L;
    public long segmentContentPosition = -1;
    public long segmentContentSize = -1;
    public long cuesContentPosition = -1;
    public boolean sentSeekMap;
    public boolean seekForCues;

    public int seekEntryId = -1;
    public long seekEntryPosition = -1;

    public MkvTrack currentTrack;

    public LongList cueTimesUs;
    public LongList cueClusterPositions;
    public boolean seenClusterPositionForCue;

    public long clusterTimecodeUs;

    /** 0 reads the track number, 1 the header and sizes, 2 writes the samples. */
    public int blockState;
    public long blockTimeUs;
    public long blockDurationUs;
    public int blockTrackNumber;
    public int blockTrackNumberLength;
    public int blockSampleCount;
    public int[] blockSampleSizes;
    public int blockSampleIndex;
    public int blockFlags;
    public int blockAdditionalId;
    public boolean blockHasReferenceBlock;
    public long blockDiscardPaddingNs;

    public MkvReader(ExtractorOutput output, boolean seekForCuesEnabled) {
        this.output = output;
        this.seekForCuesEnabled = seekForCuesEnabled;
    }

    /** Grows the scratch buffer's content to requiredLength bytes, reading only what is missing. */
    public void readScratch(ExtractorSource input, int requiredLength) throws IOException {
        int limit = scratch.limit();
        if (limit >= requiredLength) {
            return;
        }
        scratch.ensureCapacity(Math.max(scratch.data.length * 2, requiredLength));
        input.readFully(scratch.data, limit, requiredLength - limit, false);
        scratch.setLimit(requiredLength);
    }

    public long scaleTimecodeToUs(long unscaledTimecode) {
        return unscaledTimecode * timecodeScale / 1000;
    }

    /**
     * Writes size bytes of sample data from the input to the track's output, after the track's
     * header-stripped bytes if it has them, and returns the sample's full size. A BlockGroup's
     * data is written the same way.
     */
    public int writeSampleData(ExtractorSource input, MkvTrack track, int size, boolean isBlockGroup) throws IOException {
        int written = 0;
        if (track.sampleStrippedBytes != null) {
            track.output.sampleData(track.sampleStrippedBytes);
            written = track.sampleStrippedBytes.length;
        }
        track.output.sampleData(input, size);
        return written + size;
    }

    public void commitSample(MkvTrack track, long timeUs, int flags, int size, int offset) {
        track.output.sampleMetadata(timeUs, flags, size, offset);
    }

    /** The end of a TrackEntry: the current track gets its output and is registered. */
    public void endTrackEntry(int elementId) throws ParseError {
        requireTrackEntry(elementId);
        currentTrack.output = output.track(currentTrack.number);
        tracks.put(currentTrack.number, currentTrack);
        currentTrack = null;
    }

    public void requireTrackEntry(int elementId) throws ParseError {
        if (currentTrack == null) {
            throw ParseError.malformed(null, "Element " + elementId + " must be in a TrackEntry");
        }
    }

    public void requireCues(int elementId) throws ParseError {
        if (cueTimesUs == null || cueClusterPositions == null) {
            throw ParseError.malformed(null, "Element " + elementId + " must be in a Cues");
        }
    }
}
