package extractor;

import common.LongList;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Receives one track's sample bytes and sample metadata, and keeps them to be read back. */
public class TrackOutput {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final LongList timesUs = new LongList(8, (byte) 0);
    public final LongList flags = new LongList(8, (byte) 0);
    public final LongList sizes = new LongList(8, (byte) 0);
    /** Bytes written after each sample's data when it was committed. */
    public final LongList offsets = new LongList(8, (byte) 0);

    public void sampleData(ExtractorSource input, int length) throws IOException {
        // Reads through a new array sized to the sample; input that ends too early throws
        // EOFException.
        byte[] data = new byte[length];
        input.readFully(data, 0, length, false);
        bytes.write(data, 0, length);
    }

    public void sampleData(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    /**
     * The four lists grow together, so index i of each describes the i-th sample.
     */
    public void sampleMetadata(long timeUs, int sampleFlags, int size, int offset) {
        timesUs.add(timeUs);
        flags.add(sampleFlags);
        sizes.add(size);
        offsets.add(offset);
    }

    /** Every sample byte written so far, in order. */
    public byte[] getData() {
        // Returns a copy; the buffer keeps growing with later writes.
        return bytes.toByteArray();
    }
}
