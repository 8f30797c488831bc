package com.belbelio.debug.core.interfaces.properties;

/**
 * Type-safe key of an {@link IProperties} container. The type parameter fixes the type of the
 * value stored under the key.
 * <p>Keys are equal when their strings are equal, so a key built again from the same string
 * finds the value stored under the first one.
 *
 * @param <T> type of the value stored under this key
 */
public class PropertyKey<T>
{
    private final String keyValue;

    /**
     * @param keyValue the string that identifies the key
     */
    public PropertyKey(String keyValue)
    {
        this.keyValue = keyValue;
    }

    /**
     * @return the string that identifies the key
     */
    public String getName()
    {
        return keyValue;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof PropertyKey<?> && keyValue.equals(((PropertyKey<?>) obj).keyValue);
    }

    @Override
    public int hashCode()
    {
        return keyValue.hashCode();
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
