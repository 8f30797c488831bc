package com.belbelio.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map in which no two keys share a value, so it can also be read from value to key. Putting a
 * value that another key holds moves the value to the new key.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class InjectiveMap<K, V>
{
    private final Map<K, V> forward = new LinkedHashMap<K, V>();

    private final Map<V, K> backward = new HashMap<V, K>();

    public void put(final K key, final V value)
    {
        if (forward.containsKey(key))
        {
            backward.remove(forward.get(key));
        }
        if (backward.containsKey(value))
        {
            forward.remove(backward.get(value));
        }
        forward.put(key, value);
        backward.put(value, key);
    }

    public V get(final Object key)
    {
        return forward.get(key);
    }

    /** @return the key that holds the value, or null */
    public K getKey(final Object value)
    {
        return backward.get(value);
    }

    public boolean containsKey(final Object key)
    {
        return forward.containsKey(key);
    }

    public boolean containsValue(final Object value)
    {
        return backward.containsKey(value);
    }

    /** @return the keys, in the order they were put */
    public Set<K> keySet()
    {
        return forward.keySet();
    }
}
