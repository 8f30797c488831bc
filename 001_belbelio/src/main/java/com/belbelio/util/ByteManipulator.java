package com.belbelio.util;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Conversions between numbers and byte arrays, and bit operations on byte arrays. An array holds
 * a big-endian number: byte 0 is the most significant. Bit positions are counted from the most
 * significant bit of byte 0, so bit 0 is 0x80 of byte 0 and bit 15 is 0x01 of byte 1.
 */
public final class ByteManipulator
{
    private ByteManipulator()
    {
    }

    public static byte[] bytesFromShort(final short value)
    {
        return toBytes(value, 2);
    }

    public static byte[] bytesFromInt(final int value)
    {
        return toBytes(value, 4);
    }

    public static byte[] bytesFromLong(final long value)
    {
        return toBytes(value, 8);
    }

    public static byte[] bytesFromFloat(final float value)
    {
        return bytesFromInt(Float.floatToIntBits(value));
    }

    public static byte[] bytesFromDouble(final double value)
    {
        return bytesFromLong(Double.doubleToLongBits(value));
    }

    private static byte[] toBytes(long value, final int size)
    {
        final byte[] result = new byte[size];
        for (int i = size - 1; i >= 0; i--)
        {
            result[i] = (byte) value;
            value >>>= 8;
        }
        return result;
    }

    /**
     * @return the low 16 bits of the number that the bytes hold; shorter arrays are not sign
     *         extended
     */
    public static short shortFromBytes(final byte[] bytes)
    {
        return (short) longFromBytes(bytes);
    }

    /**
     * @return the low 32 bits of the number that the bytes hold; shorter arrays are not sign
     *         extended
     */
    public static int intFromBytes(final byte[] bytes)
    {
        return (int) longFromBytes(bytes);
    }

    /**
     * @return the low 64 bits of the number that the bytes hold; shorter arrays are not sign
     *         extended
     */
    public static long longFromBytes(final byte[] bytes)
    {
        long result = 0;
        for (final byte b : bytes)
        {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /** @return the bytes read as a two's complement number */
    public static BigInteger bigIntegerFromBytes(final byte[] bytes)
    {
        return new BigInteger(bytes);
    }

    /** @return the bytes read as an unsigned number */
    public static BigInteger bigUnsignedIntegerFromBytes(final byte[] bytes)
    {
        return new BigInteger(1, bytes);
    }

    /**
     * @return the bytes with a zero byte put in front when the top bit is set (or the array is
     *         empty), so that {@link BigInteger#BigInteger(byte[])} reads them as unsigned
     */
    public static byte[] ensureTopBitIsZero(final byte[] bytes)
    {
        if (bytes.length > 0 && bytes[0] >= 0)
        {
            return bytes;
        }
        return insertLeadingZeroes(bytes, 1);
    }

    /**
     * Reverses the order of the bytes within each whole word of wordSize bytes, in place.
     */
    public static void reverseEndian(final int wordSize, final byte[] data)
    {
        for (int start = 0; start + wordSize <= data.length; start += wordSize)
        {
            for (int i = start, j = start + wordSize - 1; i < j; i++, j--)
            {
                final byte b = data[i];
                data[i] = data[j];
                data[j] = b;
            }
        }
    }

    /** @return the bytes needed to hold that many bits, for example 2 for 12 */
    public static int getByteSizeForBits(final int bits)
    {
        return (bits + 7) / 8;
    }

    /**
     * @return a mask with its lowest size bits set, in as few bytes as hold them
     */
    public static byte[] createBitMask(final long size)
    {
        return createBitMask((int) size, 0, (int) size);
    }

    /**
     * Creates a mask for a field in a block of totalBits bits. The block sits at the bottom of the
     * array (a 12-bit block leaves the top 4 bits of byte 0 unused) and the field's offset counts
     * from the top of the block.
     *
     * @param size the number of bits set
     * @param offset the number of bits above the field in the block
     * @param totalBits the size of the block
     */
    public static byte[] createBitMask(final int size, final int offset, final int totalBits)
    {
        final byte[] mask = new byte[getByteSizeForBits(totalBits)];
        final int first = mask.length * 8 - totalBits + offset;
        for (int bit = first; bit < first + size; bit++)
        {
            setBit(bit, mask);
        }
        return mask;
    }

    /** Sets the bit at the given position, counted from the top of byte 0. */
    public static void setBit(final int bit, final byte[] data)
    {
        data[bit / 8] |= 0x80 >>> (bit % 8);
    }

    /** Inverts every bit, in place. */
    public static void not(final byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) ~data[i];
        }
    }

    /** data &= mask, byte by byte, in place. */
    public static void and(final byte[] data, final byte[] mask)
    {
        for (int i = 0; i < Math.min(data.length, mask.length); i++)
        {
            data[i] &= mask[i];
        }
    }

    /** data &= ~mask, byte by byte, in place. */
    public static void andNot(final byte[] data, final byte[] mask)
    {
        for (int i = 0; i < Math.min(data.length, mask.length); i++)
        {
            data[i] &= ~mask[i];
        }
    }

    /** data |= other, byte by byte, in place. */
    public static void or(final byte[] data, final byte[] other)
    {
        for (int i = 0; i < Math.min(data.length, other.length); i++)
        {
            data[i] |= other[i];
        }
    }

    /**
     * Shifts the number that the array holds towards its top by the given number of bits, in
     * place. Bits shifted out of byte 0 are lost and zeroes come in at the bottom.
     */
    public static void shiftArrayLeft(final byte[] data, final long bits)
    {
        final int byteShift = (int) Math.min(bits / 8, data.length);
        final int bitShift = (int) (bits % 8);
        for (int i = 0; i < data.length; i++)
        {
            final int high = byteAt(data, i + byteShift);
            final int low = byteAt(data, i + byteShift + 1);
            data[i] = (byte) ((high << bitShift) | (low >>> (8 - bitShift)));
        }
    }

    /**
     * Shifts the number that the array holds towards its bottom by the given number of bits, in
     * place. Bits shifted out of the last byte are lost and zeroes come in at the top.
     */
    public static void shiftArrayRight(final byte[] data, final long bits)
    {
        final int byteShift = (int) Math.min(bits / 8, data.length);
        final int bitShift = (int) (bits % 8);
        for (int i = data.length - 1; i >= 0; i--)
        {
            final int low = byteAt(data, i - byteShift);
            final int high = byteAt(data, i - byteShift - 1);
            data[i] = (byte) ((low >>> bitShift) | (high << (8 - bitShift)));
        }
    }

    private static int byteAt(final byte[] data, final int index)
    {
        return (index >= 0 && index < data.length) ? data[index] & 0xFF : 0;
    }

    /**
     * @return the number shifted towards the top by the given bits, in an array made long enough
     *         that no bit is lost (a 1 to 7 bit shift adds one leading byte)
     */
    public static byte[] shiftArrayLeftWithZeroPadding(final byte[] data, final int bits)
    {
        final byte[] result = insertLeadingZeroes(data, getByteSizeForBits(data.length * 8 + bits) - data.length);
        shiftArrayLeft(result, bits);
        return result;
    }

    /**
     * @return the bits moved towards the bottom by the given bits, in an array made long enough
     *         that no bit is lost (a 1 to 7 bit shift adds one trailing byte)
     */
    public static byte[] shiftArrayRightWithZeroPadding(final byte[] data, final int bits)
    {
        final byte[] result = Arrays.copyOf(data, getByteSizeForBits(data.length * 8 + bits));
        shiftArrayRight(result, bits);
        return result;
    }

    /** @return a copy of the data with count zero bytes in front */
    public static byte[] insertLeadingZeroes(final byte[] data, final int count)
    {
        final byte[] result = new byte[data.length + count];
        System.arraycopy(data, 0, result, count, data.length);
        return result;
    }

    /**
     * @return the bytes that hold bits firstBit to lastBit, both included, unshifted; bits 5 to 12
     *         give bytes 0 and 1
     */
    public static byte[] extractBitRange(final byte[] data, final int firstBit, final int lastBit)
    {
        return Arrays.copyOfRange(data, firstBit / 8, lastBit / 8 + 1);
    }
}
