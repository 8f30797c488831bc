package com.belbelio.util;

/**
 * Gray code conversion.
 */
public final class GrayCode
{
    private GrayCode()
    {
    }

    /**
     * @return the binary number that the Gray-coded value stands for; 0b110 gives 0b100
     */
    public static long decodeGray(final long gray)
    {
        long result = gray;
        for (int shift = 1; shift < 64; shift <<= 1)
        {
            result ^= result >>> shift;
        }
        return result;
    }
}
