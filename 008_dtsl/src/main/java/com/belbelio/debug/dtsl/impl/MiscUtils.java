/*
 * Static helpers for bit masks and bit extraction, widening ints to unsigned longs, joining and
 * splitting 64-bit values, building int arrays and maps, and rounding positions to block
 * boundaries.
 */
package com.belbelio.debug.dtsl.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class MiscUtils {

    /**
     * Create a width bit mask.
     *
     * Compute a long integer which has a consecutive group of width 1's set, starting at
     * the LSB.
     *
     * @exclude
     */
    private static long mask( int width ) {
        long result = 0;

        while (width-- > 0) {
            // Shifts in one set bit per pass, so width 3 gives 0b111; zero or negative width gives
            // 0.
            result = (result << 1) | 1;
        }

        return result;
    }

    /**
     * @exclude
     */
    public static long extractBits( long from, int lsb, int width ) {
        // Unsigned shift keeps sign bits out, e.g. from 0xF0, lsb 4, width 4 gives 0xF.
        return (from >>> lsb) & mask(width);
    }

    /**
     * @exclude
     */
    public static long asUlong( int raw ) {
        // Masking the widened value drops sign extension, so -1 becomes 0xFFFFFFFF.
        return ((long) raw & 0x0FFFFFFFFL);
    }

    /**
     * @exclude
     */
    public static int[] toIntArray( Collection<Integer> is ) {
        int[] result = new int[ is.size() ];
        int index = 0;
        for (Integer i : is) {
            result[ index++ ] = i;
        }
        return result;
    }

    /**
     * Zip two integer arrays together into a Java2 `Map`.
     *
     * Note that duplicate keys should be removed before calling zipmap.
     * @exclude
     */
    public static Map<Integer, Integer> zipmap( int[] k, int[] v ) {
        assert k.length == v.length;

        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        for (int i = 0; i < k.length; i++) {
            // A repeated key keeps its last value; with assertions off, a shorter v throws
            // ArrayIndexOutOfBoundsException.
            result.put(k[ i ], v[ i ]);
        }
        return result;
    }

    /**
     * @exclude
     */
    public static long mkLong( int lo, int hi ) {
        // Widening both halves unsigned stops a negative lo from overwriting hi: lo -1, hi 1 gives
        // 0x1FFFFFFFF.
        return (MiscUtils.asUlong(lo) | (MiscUtils.asUlong(hi) << 32));
    }

    /**
     * @exclude
     */
    public static int[] splitLong( long raw ) {
        int[] result = new int[ 2 ];

        result[ 0 ] = (int) (raw & 0x00000000FFFFFFFFL);
        result[ 1 ] = (int) ((raw & 0xFFFFFFFF00000000L) >>> 32);

        return result;
    }

    /**
     * @exclude
     */
    public static int numIntsNeededToStoreBytes( int byteCount ) {
        // Rounds up, so 5 bytes need 2 ints and 0 bytes need 0.
        return ((byteCount + 3) / 4);
    }

    /**
     * @exclude
     */
    public static long roundUpToBlock( long pos, long blockSize ) {
        if (pos < 0 || blockSize < 0) {
            throw new IllegalArgumentException("Arguments cannot be negative");
        }

        // A blockSize of 0 throws ArithmeticException here; pos 10, block 4 gives 10 + 2 = 12.
        if (pos % blockSize != 0) {
            return (pos + (blockSize - pos % blockSize));
        }
        else {
            return pos;
        }
    }

    /**
     * @exclude
     */
    public static long roundDownToBlock( long pos, long blockSize ) {
        if (pos < 0 || blockSize < 0) {
            throw new IllegalArgumentException("Arguments cannot be negative");
        }

        if (pos % blockSize != 0) {
            // Pos 10, block 4 gives 10 - 2 = 8.
            return (pos - pos % blockSize);
        }
        else {
            return pos;
        }
    }

}
