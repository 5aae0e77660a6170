package mkv;

import android.util.SparseArray;
import common.LongList;
import extractor.CueSeekMap;
import extractor.ExtractorOutput;
import extractor.ExtractorSource;
import extractor.UnseekableMap;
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
    /**
     * Keyed by track number; a track is added only when its TrackEntry ends.
     */
    public final SparseArray<MkvTrack> tracks = new SparseArray<>();
    public final ScratchBuffer scratch = new ScratchBuffer(4);
    public final ScratchBuffer seekEntryIdBytes = new ScratchBuffer(4);
    public final ScratchBuffer blockAdditionalData = new ScratchBuffer(0);
    public final VarintReader varintReader = new VarintReader();

    /** Nanoseconds per timecode unit; Matroska's default is 1 ms. */
    public long timecodeScale = 1_000_000L;
    /**
     * Long.MIN_VALUE + 1.
     */
    public long durationUs = -9223372036854775807L;
    public long segmentContentPosition = -1;
    public long segmentContentSize = -1;
    public long cuesContentPosition = -1;
    public boolean sentSeekMap;
    public boolean seekForCues;

    /**
     * -1 means the field has not been read; endSeekEntry requires both to be set.
     */
    public int seekEntryId = -1;
    public long seekEntryPosition = -1;

    public MkvTrack currentTrack;

    /**
     * Null outside a Cues element; requireCues relies on that.
     */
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
        if (scratch.data.length < requiredLength) {
            // Doubles to limit reallocations. Example: capacity 4 and 6 needed gives 8.
            scratch.ensureCapacity(Math.max(scratch.data.length * 2, requiredLength));
        }
        // Appends after the bytes already held, so a partly read value is continued rather than
        // reread.
        input.readFully(scratch.data, limit, requiredLength - limit, false);
        scratch.setLimit(requiredLength);
    }

    public long scaleTimecodeToUs(long unscaledTimecode) {
        // Example: timecode 2,000 at the default scale of 1,000,000 ns gives 2,000,000 us.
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
            // Stripped bytes count toward the returned size even though the input supplies only
            // size bytes.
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
        // The output is attached before registering, so samples for this track find it. Clearing
        // currentTrack makes the next TrackEntry start fresh.
        currentTrack.output = output.track(currentTrack.number);
        tracks.put(currentTrack.number, currentTrack);
        currentTrack = null;
    }

    /**
     * The end of a BlockGroup: each sample its Block wrote is committed with the size written. A
     * group without a ReferenceBlock is a key frame. Without a Block read, nothing happens.
     */
    public void endBlockGroup() {
        if (blockState != 2) {
            return;
        }
        MkvTrack track = tracks.get(blockTrackNumber);
        // Flag value 1 is what marks the key frame.
        int flags = blockHasReferenceBlock ? blockFlags : blockFlags | 1;
        for (int i = 0; i < blockSampleCount; i++) {
            // Sample i is spaced by the track's default duration. Example: 20,000,000 ns and i = 2
            // gives blockTimeUs + 40,000.
            commitSample(track, i * track.defaultSampleDurationNs / 1000 + blockTimeUs, flags, blockSampleSizes[i], 0);
        }
        // Back to reading a track number for the next Block.
        blockState = 0;
    }

    /** The end of a Seek entry: the Cues entry's position is kept for the seek map. */
    public void endSeekEntry() throws ParseError {
        if (seekEntryId == -1 || seekEntryPosition == -1) {
            throw ParseError.malformed(null, "A Seek entry needs a SeekID and a SeekPosition");
        }
        // Only an entry with this id sets the Cues position; other Seek entries are ignored.
        if (seekEntryId == 475249515) {
            cuesContentPosition = seekEntryPosition;
        }
    }

    /**
     * The end of the Cues: unless a seek map went out already, the cue points go out as one, each
     * with its cluster's absolute position. Without cue points the map is unseekable.
     */
    public void endCues(int elementId) throws ParseError {
        requireCues(elementId);
        // Only one seek map is ever sent.
        if (sentSeekMap) {
            return;
        }
        int count = cueTimesUs.size();
        long[] timesUs = new long[count];
        long[] positions = new long[count];
        for (int i = 0; i < count; i++) {
            timesUs[i] = cueTimesUs.get(i);
            // Cue cluster positions are relative to the segment content. Example: content at 48
            // and cue 1,000 gives 1,048.
            positions[i] = segmentContentPosition + cueClusterPositions.get(i);
        }
        output.seekMap(count == 0 ? new UnseekableMap(durationUs) : new CueSeekMap(durationUs, timesUs, positions));
        sentSeekMap = true;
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
