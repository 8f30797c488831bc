/*
 * Reads and writes fixed-size integers, LEB128 values and zero-terminated strings through a window
 * onto a shared java.nio.ByteBuffer. Every access goes through take, which checks the window's end
 * and advances this window's own position. Bytes are read and written with absolute get and put,
 * so the ByteBuffer's own position and byte order are never used. createSubBuffer makes further
 * windows over the same bytes and the same list of invalid ranges.
 */
package com.belbelio.imagereaders.fileio;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IByteBuffer} over bytes held in memory (an array, or a mapped file). Little-endian
 * until told otherwise. Sub-buffers share the bytes and the invalid ranges.
 */
public class DataByteBuffer implements IByteBuffer
{
    private final ByteBuffer data;

    /** Index of this window's first byte in data. */
    private final int base;

    /**
     * Size of this window; positions run from 0 to length.
     */
    private final int length;

    /** Invalid ranges as {first, last} indices in data, shared with the sub-buffers. */
    private final List<long[]> invalid;

    private int position = 0;

    private boolean bigEndian = false;

    /**
     * @param data the bytes, which the buffer uses (not a copy)
     */
    public DataByteBuffer(byte[] data)
    {
        // ByteBuffer.wrap does not copy, so writes reach the caller's array.
        this(ByteBuffer.wrap(data));
    }

    /**
     * @param data the bytes from index 0 to the limit, used directly
     */
    public DataByteBuffer(ByteBuffer data)
    {
        this(data, 0, data.limit(), new ArrayList<long[]>(), false);
    }

    /**
     * Only createSubBuffer passes a nonzero base; sharing the invalid list lets ranges marked
     * through one window be seen through the others.
     */
    private DataByteBuffer(ByteBuffer data, int base, int length, List<long[]> invalid, boolean bigEndian)
    {
        this.data = data;
        this.base = base;
        this.length = length;
        this.invalid = invalid;
        this.bigEndian = bigEndian;
    }

    @Override
    public long position()
    {
        return position;
    }

    @Override
    public void seek(long newPosition) throws IOException
    {
        // A position equal to length is allowed and marks the end; a read from there then fails in
        // take.
        if ((newPosition < 0) || (newPosition > length))
        {
            throw new EOFException("Position " + newPosition + " outside 0.." + length);
        }
        position = (int) newPosition;
    }

    @Override
    public long length()
    {
        return length;
    }

    @Override
    public boolean isBigEndian()
    {
        return bigEndian;
    }

    @Override
    public void setBigEndian(boolean bigEndian)
    {
        this.bigEndian = bigEndian;
    }

    /** @return the index in data of the next n bytes, moving the position past them */
    private int take(int n) throws IOException
    {
        // Written as length - position so that a large n cannot overflow the sum. Example: base
        // 100, position 4 and n 2 return 104 and leave the position at 6.
        if (length - position < n)
        {
            throw new EOFException("Reading " + n + " bytes at " + position + " of " + length);
        }
        position += n;
        return base + position - n;
    }

    private long readUnsigned(int n) throws IOException
    {
        final int at = take(n);
        long value = 0;
        for (int i = 0; i < n; i++)
        {
            // Builds the value most significant byte first: little-endian takes the window's bytes
            // from the last down, so bytes 01 02 read as 0x0201, and big-endian reads them as
            // 0x0102.
            final int b = data.get(at + (bigEndian ? i : n - 1 - i)) & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    private void write(long value, int n) throws IOException
    {
        final int at = take(n);
        for (int i = 0; i < n; i++)
        {
            // Byte i is the value's i-th least significant byte; little-endian stores it at at+i,
            // big-endian at at+n-1-i.
            data.put(at + (bigEndian ? n - 1 - i : i), (byte) (value >>> (8 * i)));
        }
    }

    @Override
    public byte read1byte() throws IOException
    {
        return data.get(take(1));
    }

    @Override
    public short read1byteUnsigned() throws IOException
    {
        return (short) readUnsigned(1);
    }

    @Override
    public short read2bytes() throws IOException
    {
        // The cast keeps the low 16 bits, so 0xFFFF comes back as -1.
        return (short) readUnsigned(2);
    }

    @Override
    public int read2bytesUnsigned() throws IOException
    {
        return (int) readUnsigned(2);
    }

    @Override
    public int read4bytes() throws IOException
    {
        return (int) readUnsigned(4);
    }

    @Override
    public long read4bytesUnsigned() throws IOException
    {
        return readUnsigned(4);
    }

    @Override
    public long read8bytes() throws IOException
    {
        return readUnsigned(8);
    }

    @Override
    public long read8bytesUnsigned() throws IOException
    {
        return readUnsigned(8);
    }

    @Override
    public long readLEB128() throws IOException
    {
        return readLEB128(true);
    }

    @Override
    public long readLEB128Unsigned() throws IOException
    {
        return readLEB128(false);
    }

    private long readLEB128(boolean signed) throws IOException
    {
        long result = 0;
        int shift = 0;
        byte b;
        do
        {
            b = read1byte();
            // Java shifts a long by the count mod 64, so without this guard, groups past the 64th
            // bit would wrap onto the low bits; they are dropped instead, but their bytes are
            // still consumed until one lacks bit 7.
            if (shift < 64)
            {
                result |= (long) (b & 0x7F) << shift;
            }
            shift += 7;
        }
        while ((b & 0x80) != 0);
        // Sign extension follows bit 6 of the last byte: 0x7F gives -1 signed and 127 unsigned,
        // while 0x80 0x01 gives 128 either way.
        if (signed && (shift < 64) && ((b & 0x40) != 0))
        {
            result |= -1L << shift;
        }
        return result;
    }

    @Override
    public void readBytes(byte[] dest) throws IOException
    {
        final int at = take(dest.length);
        for (int i = 0; i < dest.length; i++)
        {
            dest[i] = data.get(at + i);
        }
    }

    @Override
    public String readZeroTerminatedString() throws IOException
    {
        int end = position;
        // Scans with absolute indices without moving the position, and stops at the window's end
        // if no zero byte comes.
        while ((end < length) && (data.get(base + end) != 0))
        {
            end++;
        }
        final byte[] text = new byte[end - position];
        readBytes(text);
        // Steps over the zero byte only when one was found inside the window.
        if (position < length)
        {
            position++;
        }
        return new String(text, StandardCharsets.UTF_8);
    }

    @Override
    public void write4bytes(int value) throws IOException
    {
        write(value, 4);
    }

    @Override
    public void write8bytes(long value) throws IOException
    {
        write(value, 8);
    }

    @Override
    public IByteBuffer createSubBuffer(long start, long subLength) throws IOException
    {
        if ((start < 0) || (subLength < 0) || (start + subLength > length))
        {
            throw new EOFException("Window " + start + "+" + subLength + " outside 0.." + length);
        }
        // start is relative to this window, so the bases add up. The child takes the current byte
        // order, but later setBigEndian calls on either buffer stay separate.
        return new DataByteBuffer(data, base + (int) start, (int) subLength, invalid, bigEndian);
    }

    @Override
    public void invalidateRange(long start, long end)
    {
        // Stored as absolute indices in data, so every window over those bytes sees the range; the
        // lock guards the list that the windows share.
        synchronized (invalid)
        {
            invalid.add(new long[] { base + start, base + end });
        }
    }

    @Override
    public boolean isInvalidRange(long start, long end)
    {
        synchronized (invalid)
        {
            for (long[] range : invalid)
            {
                // The stored end is inclusive and the queried end exclusive: after
                // invalidateRange(10, 13), a query of 13..14 hits and one of 14..16 misses.
                if ((range[0] < base + end) && (range[1] >= base + start))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "DataByteBuffer(position = " + position + ", length = " + length + ")";
    }
}
