package extractor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** The input an extractor reads, over a stream. */
public class ExtractorSource {

    private final InputStream in;

    public ExtractorSource(InputStream in) {
        this.in = in;
    }

    /**
     * Reads exactly length bytes. Returns false when the input ends before the first byte and
     * allowEndOfInput is set; any other early end throws EOFException.
     */
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        int done = 0;
        while (done < length) {
            // read may return fewer bytes than asked, so the loop continues until length is
            // reached.
            int read = in.read(target, offset + done, length - done);
            if (read < 0) {
                // An end after a partial read always throws, whatever allowEndOfInput says.
                if (allowEndOfInput && done == 0) {
                    return false;
                }
                throw new EOFException();
            }
            done += read;
        }
        return true;
    }

    public void skipFully(int length) throws IOException {
        // The buffer is at most 4096 bytes, so a large skip needs no large array; a length of 0
        // skips nothing.
        byte[] buffer = new byte[Math.min(length, 4096)];
        while (length > 0) {
            int chunk = Math.min(length, buffer.length);
            readFully(buffer, 0, chunk, false);
            length -= chunk;
        }
    }
}
