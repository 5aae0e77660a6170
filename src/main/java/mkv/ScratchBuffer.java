package mkv;

import java.util.Arrays;

/** A byte buffer with a read position and a limit, used for element headers and values. */
public final class ScratchBuffer {

    public byte[] data;
    private int position;
    private int limit;

    /**
     * A new buffer's limit equals its capacity, so it counts as full until reset or setLimit.
     */
    public ScratchBuffer(int capacity) {
        data = new byte[capacity];
        limit = capacity;
    }

    /** Sets the limit and rewinds, growing the data to hold limit bytes. */
    public void reset(int limit) {
        // Growing keeps the existing bytes, since Arrays.copyOf copies them.
        ensureCapacity(limit);
        this.limit = limit;
        position = 0;
    }

    public void ensureCapacity(int capacity) {
        if (data.length < capacity) {
            data = Arrays.copyOf(data, capacity);
        }
    }

    public int limit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** Reads four bytes big-endian from the position. */
    public long readUnsignedInt() {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[position++] & 0xFF);
        }
        return value;
    }
}
