package com.belbelio.math;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Set helpers. The sets returned are new, modifiable and keep the order of their items.
 */
public final class Sets
{
    private Sets()
    {
    }

    @SafeVarargs
    public static <T> Set<T> makeSet(final T... items)
    {
        return new LinkedHashSet<T>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> Set<T> asSet(final T... items)
    {
        return makeSet(items);
    }

    public static <T> Set<T> singleton(final T item)
    {
        final Set<T> result = new LinkedHashSet<T>();
        result.add(item);
        return result;
    }

    /** @return the items of set that are not in removed */
    public static <T> Set<T> less(final Collection<? extends T> set, final Collection<?> removed)
    {
        final Set<T> result = new LinkedHashSet<T>(set);
        result.removeAll(removed);
        return result;
    }

    /** @return every item of every list held in the maps, each once */
    public static <T> Set<T> flatten(final Collection<? extends Map<?, ? extends Collection<? extends T>>> maps)
    {
        final Set<T> result = new LinkedHashSet<T>();
        for (final Map<?, ? extends Collection<? extends T>> map : maps)
        {
            for (final Collection<? extends T> items : map.values())
            {
                result.addAll(items);
            }
        }
        return result;
    }
}
