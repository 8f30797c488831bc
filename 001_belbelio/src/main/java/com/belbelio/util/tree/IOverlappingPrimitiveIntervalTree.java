package com.belbelio.util.tree;

import java.util.Collection;
import java.util.Set;

/**
 * Values held by closed intervals [start, end] of integral points, which may overlap. The same
 * value may be held by several intervals.
 *
 * @param <V> the type of the values
 */
public interface IOverlappingPrimitiveIntervalTree<V>
{
    /** Adds the value on [start, end], unless that interval already holds it. */
    void add(long start, long end, V value);

    /** Removes the value held by exactly [start, end], if there is one. */
    void remove(long start, long end, V value);

    /** @return the values whose intervals hold the point */
    Set<V> find(long point);

    /** @return the entries whose intervals hold the point */
    Collection<Entry<V>> findWithRange(long point);

    /**
     * @return the values whose intervals start nearest below or at the point, whether or not they
     *         reach it
     */
    Set<V> findNearestLeft(long point);

    /** @return the number of entries */
    int size();
}
