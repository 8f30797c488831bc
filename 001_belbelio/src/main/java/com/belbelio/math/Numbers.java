package com.belbelio.math;

/**
 * Number tests.
 */
public final class Numbers
{
    private Numbers()
    {
    }

    /** @return true if the value is 1, 2, 4, 8, ...; false for zero and negative values */
    public static boolean isPowerOfTwo(final long value)
    {
        return value > 0 && (value & (value - 1)) == 0;
    }
}
