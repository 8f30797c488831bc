package com.belbelio.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance of each distinct value, so equal values read many times share memory.
 *
 * @param <T> the type of the values
 */
public class Interner<T>
{
    private final Map<T, T> instances = new HashMap<T, T>();

    /**
     * @return the instance first given that equals value, or value itself (and null for null)
     */
    public synchronized T intern(final T value)
    {
        final T existing = instances.putIfAbsent(value, value);
        return existing != null ? existing : value;
    }
}
