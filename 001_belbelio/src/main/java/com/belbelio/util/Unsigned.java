package com.belbelio.util;

/**
 * Comparisons of longs read as unsigned 64-bit numbers.
 */
public final class Unsigned
{
    private Unsigned()
    {
    }

    /** @return true if low <= value <= high, all unsigned */
    public static boolean lessEqLess(final long value, final long low, final long high)
    {
        return Long.compareUnsigned(low, value) <= 0 && Long.compareUnsigned(value, high) <= 0;
    }

    /** @return true if a > b, both unsigned */
    public static boolean greater64(final long a, final long b)
    {
        return Long.compareUnsigned(a, b) > 0;
    }
}
