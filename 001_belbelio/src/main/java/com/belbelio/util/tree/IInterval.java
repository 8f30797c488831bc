package com.belbelio.util.tree;

/**
 * A closed interval [start, end] of ordered points. An interval without an end holds its start
 * alone.
 *
 * @param <T> the type of the points
 */
public interface IInterval<T extends Comparable<? super T>> extends Comparable<IInterval<T>>
{
    T getStart();

    /** @return the last point in the interval, or null when the interval is its start alone */
    T getEnd();

    boolean contains(T point);

    /** @return true if the two intervals share a point */
    boolean overlaps(IInterval<T> interval);
}
