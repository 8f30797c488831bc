package com.belbelio.util;

import java.util.ArrayList;

/**
 * A list of pairs, in the order they were added.
 *
 * @param <A> the type of the first value of each pair
 * @param <B> the type of the second value of each pair
 */
public class TupleList<A, B> extends ArrayList<Tuple<A, B>>
{
    private static final long serialVersionUID = 1L;

    /** @return a new list holding the one pair (ta, tb) */
    public static <A, B> TupleList<A, B> singletonTupleList(final A ta, final B tb)
    {
        final TupleList<A, B> list = new TupleList<A, B>();
        list.add(ta, tb);
        return list;
    }

    /**
     * Appends the pair (ta, tb).
     */
    public boolean add(final A ta, final B tb)
    {
        return add(new Tuple<A, B>(ta, tb));
    }
}
