/*
 * Holds one shared instance, reachable only through getInstance because the constructor is
 * private, and hands int and long values to ByteManipulator, returning the byte array that it
 * builds.
 */
package com.belbelio.bytearray;

import com.belbelio.util.ByteManipulator;

/**
 * Converts numbers to big-endian byte arrays: the most significant byte first.
 */
public final class ByteArrayConverterBigEndian
{
    private static final ByteArrayConverterBigEndian INSTANCE = new ByteArrayConverterBigEndian();

    private ByteArrayConverterBigEndian()
    {
    }

    public static ByteArrayConverterBigEndian getInstance()
    {
        return INSTANCE;
    }

    public byte[] convertIntToByteArray(final int value)
    {
        return ByteManipulator.bytesFromInt(value);
    }

    public byte[] convertLongToByteArray(final long value)
    {
        return ByteManipulator.bytesFromLong(value);
    }
}
