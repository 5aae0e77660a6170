/*
 * Holds the fields of one Matroska TrackEntry as the reader fills them in, grouped as general,
 * video, colour and audio settings, plus the TrackOutput for its samples. It has no behaviour of
 * its own. MkvReader.endTrackEntry asks the extractor output for a track by number, stores it in
 * output and registers the track under that number. writeSampleData writes sampleStrippedBytes
 * ahead of each sample.
 */
package mkv;

import extractor.CryptoInfo;
import extractor.TrackOutput;

/** One Matroska TrackEntry as read so far, and the output its samples go to. */
public class MkvTrack {

    public String codecId;
    public int number;
    /** Matroska track type: 1 video, 2 audio, 17 subtitle. */
    public int type;
    /**
     * MkvReader.endBlockGroup uses this to space a block's samples: sample i gets blockTimeUs plus
     * i times this value over 1000. For example, 20000000 ns gives steps of 20000 µs.
     */
    public int defaultSampleDurationNs;
    public int maxBlockAdditionId;
    public int blockAddIdType;
    public byte[] dolbyVisionConfig;
    public byte[] sampleStrippedBytes;
    public boolean hasContentEncryption;
    public CryptoInfo cryptoData;
    public byte[] codecPrivate;
    public boolean flagDefault;
    public boolean flagForced;
    public String language;

    // Video.
    public int width;
    public int height;
    public int displayWidth;
    public int displayHeight;
    public int displayUnit;
    public int stereoMode;
    public int projectionType;
    public byte[] projectionData;
    public float projectionPoseYaw;
    public float projectionPosePitch;
    public float projectionPoseRoll;

    // Colour, with MediaFormat's constants.
    public boolean hasColorInfo;
    public int bitsPerChannel;
    public int colorSpace;
    public int colorTransfer;
    public int colorRange;
    public int maxContentLuminance;
    public int maxFrameAverageLuminance;
    public float primaryRChromaticityX;
    public float primaryRChromaticityY;
    public float primaryGChromaticityX;
    public float primaryGChromaticityY;
    public float primaryBChromaticityX;
    public float primaryBChromaticityY;
    public float whitePointChromaticityX;
    public float whitePointChromaticityY;
    public float maxMasteringLuminance;
    public float minMasteringLuminance;

    // Audio.
    public int channelCount;
    public int audioBitDepth;
    public int sampleRate;
    public long codecDelayNs;
    public long seekPreRollNs;

    public TrackOutput output;
}
