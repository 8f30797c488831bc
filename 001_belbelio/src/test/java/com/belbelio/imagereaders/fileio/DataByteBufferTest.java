package com.belbelio.imagereaders.fileio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;

import org.junit.Test;

public class DataByteBufferTest
{
    @Test
    public void readsAndWritesInEitherByteOrder() throws Exception
    {
        final byte[] data = { 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0 };
        final IByteBuffer buffer = new DataByteBuffer(data);
        assertEquals(0x3412, buffer.read2bytes());
        assertEquals(0xBC9A7856L, buffer.read4bytesUnsigned());
        assertEquals((short) 0xF0DE, buffer.read2bytes());

        buffer.setBigEndian(true);
        buffer.seek(0);
        assertEquals(0x123456789ABCDEF0L, buffer.read8bytes());
        buffer.seek(4);
        assertEquals(0x9ABCDEF0, buffer.read4bytes());
        try
        {
            buffer.read1byte();
            fail("read past the end");
        }
        catch (EOFException expected)
        {
            assertEquals(8, buffer.position());
        }

        buffer.seek(0);
        buffer.write4bytes(0x01020304);
        buffer.setBigEndian(false);
        buffer.write4bytes(0x08070605);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, data);
    }

    @Test
    public void readsLeb128AndStrings() throws Exception
    {
        final byte[] data = { (byte) 0xE5, (byte) 0x8E, 0x26, (byte) 0xC0, (byte) 0xBB, 0x78, 0x7F, 0x7F, 'm', 'a', 'i', 'n', 0, 'x' };
        final IByteBuffer buffer = new DataByteBuffer(data);
        assertEquals(624485, buffer.readLEB128Unsigned());
        assertEquals(-123456, buffer.readLEB128());
        assertEquals(-1, buffer.readLEB128());
        assertEquals(127, buffer.readLEB128Unsigned());
        assertEquals("main", buffer.readZeroTerminatedString());
        assertEquals("x", buffer.readZeroTerminatedString());
        assertEquals(data.length, buffer.position());
    }

    @Test
    public void subBuffersShareBytesAndInvalidRanges() throws Exception
    {
        final IByteBuffer buffer = new DataByteBuffer(new byte[16]);
        buffer.setBigEndian(true);
        final IByteBuffer block = buffer.createSubBuffer(4, 8);
        assertEquals(0, block.position());
        assertEquals(8, block.length());

        block.seek(2);
        block.write4bytes(0xCAFE);
        buffer.seek(6);
        assertEquals(0xCAFE, buffer.read4bytes());

        block.invalidateRange(2, 2);
        assertTrue(block.isInvalidRange(0, 3));
        assertFalse(block.isInvalidRange(3, 8));
        assertTrue(buffer.isInvalidRange(6, 7));
        assertFalse(buffer.isInvalidRange(0, 6));
        assertTrue(block.createSubBuffer(1, 4).isInvalidRange(0, 4));

        try
        {
            block.createSubBuffer(4, 5);
            fail("window past the end");
        }
        catch (EOFException expected)
        {
        }
    }
}
