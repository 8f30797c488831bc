package com.belbelio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The items of a collection that a predicate accepts, taken when the filter is made.
 *
 * @param <T> the type of the items
 */
public class Filter<T> implements Iterable<T>
{
    /**
     * Decides which items pass.
     *
     * @param <T> the type of the items
     */
    public interface Predicate<T>
    {
        boolean accept(T item);
    }

    private final List<T> accepted = new ArrayList<T>();

    public Filter(final Collection<? extends T> items, final Predicate<? super T> predicate)
    {
        for (final T item : items)
        {
            if (predicate.accept(item))
            {
                accepted.add(item);
            }
        }
    }

    @Override
    public Iterator<T> iterator()
    {
        return accepted.iterator();
    }
}
