// Stand-in for the play_billing package's internal immutable list: zzk copies a collection, zzl is empty.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * An immutable list: every change throws UnsupportedOperationException.
 */
public final class zzco<E> extends AbstractList<E> implements RandomAccess {

    private static final zzco<Object> EMPTY = new zzco<>(new Object[0]);

    private final Object[] items;

    private zzco(Object[] items) {
        this.items = items;
    }

    /** An immutable copy of the collection. */
    public static <E> zzco<E> zzk(Collection<? extends E> collection) {
        return new zzco<>(collection.toArray());
    }

    /** The empty immutable list. */
    @SuppressWarnings("unchecked")
    public static <E> zzco<E> zzl() {
        return (zzco<E>) EMPTY;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
