package com.belbelio.util;

/**
 * Bit counting.
 */
public final class BitManipulator
{
    private BitManipulator()
    {
    }

    /** @return the number of bits set */
    public static int populationCount(final long value)
    {
        return Long.bitCount(value);
    }

    /** @return the number of bits set */
    public static int populationCount(final int value)
    {
        return Integer.bitCount(value);
    }
}
