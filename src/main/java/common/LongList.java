package common;

import java.util.Arrays;

/** A growable list of primitive longs. */
public final class LongList {

    private long[] values;
    private int size;

    /** The byte argument carries no value: call sites pass 0. */
    public LongList(int initialCapacity, byte unused) {
        // A negative capacity throws NegativeArraySizeException here.
        values = new long[initialCapacity];
    }

    public void add(long value) {
        if (size == values.length) {
            // Doubles the array; Math.max(1, …) lets a list made with capacity 0 grow to 1.
            values = Arrays.copyOf(values, Math.max(1, size * 2));
        }
        values[size++] = value;
    }

    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size);
        }
        return values[index];
    }

    public int size() {
        return size;
    }
}
