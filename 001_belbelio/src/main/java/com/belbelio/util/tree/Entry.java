package com.belbelio.util.tree;

/**
 * A value held by the interval [start, end] of an {@link IOverlappingPrimitiveIntervalTree}.
 *
 * @param <V> the type of the value
 */
public class Entry<V>
{
    public final long start;

    public final long end;

    public final V v;

    public Entry(final long start, final long end, final V v)
    {
        this.start = start;
        this.end = end;
        this.v = v;
    }
}
