package mkv;

import extractor.ExtractorSource;
import java.io.IOException;
import media.ParseError;

/** Reads EBML variable-length integers: the leading set bit of the first byte gives the length. */
public final class VarintReader {

    private final byte[] scratch = new byte[8];
    /** The byte length of the last varint read. */
    public int lastLength;

    /**
     * Returns the value, or -1 when the input ends first and allowEndOfInput is set. A first byte
     * with no length mark, or a length over maximumAllowedLength, throws.
     */
    public long readUnsignedVarint(ExtractorSource input, boolean allowEndOfInput, boolean removeLengthMask, int maximumAllowedLength) throws IOException {
        if (!input.readFully(scratch, 0, 1, allowEndOfInput)) {
            return -1;
        }
        int first = scratch[0] & 0xFF;
        // The int holds one byte, so it has 24 leading zeros plus those inside the byte. 0x81
        // gives 24 - 23 = 1, and 0x40 gives 25 - 23 = 2.
        int length = Integer.numberOfLeadingZeros(first) - 23;
        // A zero byte would give 32 - 23 = 9 from the count alone, so it is rejected here.
        if (first == 0 || length > maximumAllowedLength) {
            throw ParseError.malformed(null, "Invalid varint length");
        }
        // For length 1 this reads nothing. Once the first byte is in, end of input is not allowed.
        input.readFully(scratch, 1, length - 1, false);
        // For length 2 the mask is ~0x40, so 0x41 0x00 yields 0x100.
        long value = removeLengthMask ? first & ~(0x80 >> (length - 1)) : first;
        for (int i = 1; i < length; i++) {
            value = (value << 8) | (scratch[i] & 0xFF);
        }
        lastLength = length;
        return value;
    }
}
