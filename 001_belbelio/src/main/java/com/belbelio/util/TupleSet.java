package com.belbelio.util;

import java.util.LinkedHashSet;

/**
 * A set of pairs that keeps the order in which they were first added.
 *
 * @param <A> the type of the first value of each pair
 * @param <B> the type of the second value of each pair
 */
public class TupleSet<A, B> extends LinkedHashSet<Tuple<A, B>>
{
    private static final long serialVersionUID = 1L;

    /**
     * Adds the pair (ta, tb) unless an equal pair is already present.
     */
    public boolean add(final A ta, final B tb)
    {
        return add(new Tuple<A, B>(ta, tb));
    }
}
