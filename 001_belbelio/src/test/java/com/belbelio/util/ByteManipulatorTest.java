package com.belbelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class ByteManipulatorTest
{
    private static byte[] bytes(final int... values)
    {
        final byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void numbersAreBigEndianAndShortArraysAreNotSignExtended()
    {
        assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x78), ByteManipulator.bytesFromInt(0x12345678));
        assertEquals(0x0102030405060708L, ByteManipulator.longFromBytes(ByteManipulator.bytesFromLong(0x0102030405060708L)));
        assertEquals(0xFFL, ByteManipulator.longFromBytes(bytes(0xFF)));
        assertEquals(0x5678, ByteManipulator.intFromBytes(bytes(0x12, 0x34, 0x56, 0x78, 0, 0, 0x56, 0x78)));
        assertEquals(BigInteger.valueOf(0xFF), new BigInteger(ByteManipulator.ensureTopBitIsZero(bytes(0xFF))));
        assertEquals(BigInteger.valueOf(-1), ByteManipulator.bigIntegerFromBytes(bytes(0xFF, 0xFF)));
    }

    @Test
    public void reverseEndianSwapsWithinEachWord()
    {
        final byte[] data = bytes(1, 2, 3, 4, 5, 6, 7, 8);
        ByteManipulator.reverseEndian(4, data);
        assertArrayEquals(bytes(4, 3, 2, 1, 8, 7, 6, 5), data);
    }

    @Test
    public void masksCountFromTheTopOfABlockAtTheBottomOfTheArray()
    {
        assertArrayEquals(bytes(0x3F), ByteManipulator.createBitMask(6));
        assertArrayEquals(bytes(0x1F, 0x80), ByteManipulator.createBitMask(6, 3, 16));
        assertArrayEquals(bytes(0x03, 0xC0), ByteManipulator.createBitMask(4, 2, 12));
        final byte[] data = bytes(0xF0, 0x0F);
        ByteManipulator.andNot(data, bytes(0x30, 0x03));
        ByteManipulator.or(data, bytes(0x01, 0x00));
        ByteManipulator.setBit(15, data);
        assertArrayEquals(bytes(0xC1, 0x0D), data);
    }

    @Test
    public void shiftsMoveBitsAcrossBytes()
    {
        final byte[] data = bytes(0x01, 0x80, 0x01);
        ByteManipulator.shiftArrayLeft(data, 9);
        assertArrayEquals(bytes(0x00, 0x02, 0x00), data);
        ByteManipulator.shiftArrayRight(data, 3);
        assertArrayEquals(bytes(0x00, 0x00, 0x40), data);
        assertArrayEquals(bytes(0x01, 0xFE), ByteManipulator.shiftArrayLeftWithZeroPadding(bytes(0xFF), 1));
        assertArrayEquals(bytes(0x0F, 0xF0), ByteManipulator.shiftArrayRightWithZeroPadding(bytes(0xFF), 4));
        assertArrayEquals(bytes(0x00, 0x00, 0xAB), ByteManipulator.insertLeadingZeroes(bytes(0xAB), 2));
        assertArrayEquals(bytes(0x22, 0x33), ByteManipulator.extractBitRange(bytes(0x11, 0x22, 0x33, 0x44), 13, 16));
    }
}
