package com.belbelio.imagereaders.fileio;

import java.io.IOException;

/**
 * A window of bytes with a read/write position and a byte order, from which the fields of image
 * files are read. Positions are relative to the start of the window. Multi-byte values use the
 * buffer's byte order. Reads past the end throw {@link java.io.EOFException}.
 */
public interface IByteBuffer
{
    /**
     * @return the current position
     */
    long position() throws IOException;

    /**
     * @param position the new position
     */
    void seek(long position) throws IOException;

    /**
     * @return the number of bytes in the buffer
     */
    long length() throws IOException;

    boolean isBigEndian();

    void setBigEndian(boolean bigEndian);

    byte read1byte() throws IOException;

    short read1byteUnsigned() throws IOException;

    short read2bytes() throws IOException;

    int read2bytesUnsigned() throws IOException;

    int read4bytes() throws IOException;

    long read4bytesUnsigned() throws IOException;

    long read8bytes() throws IOException;

    /**
     * @return the 64 bits read; a Java long holds them in the same bits as {@link #read8bytes()}
     */
    long read8bytesUnsigned() throws IOException;

    /**
     * @return a signed LEB128 value
     */
    long readLEB128() throws IOException;

    /**
     * @return an unsigned LEB128 value
     */
    long readLEB128Unsigned() throws IOException;

    /**
     * Fills the array from the current position.
     */
    void readBytes(byte[] dest) throws IOException;

    /**
     * @return the UTF-8 text up to the next zero byte (or the end); the position moves past the
     *         zero byte
     */
    String readZeroTerminatedString() throws IOException;

    void write4bytes(int value) throws IOException;

    void write8bytes(long value) throws IOException;

    /**
     * @param start the first byte of the window, relative to this buffer
     * @param length the size of the window
     * @return a window onto the same bytes, with its own position starting at 0 and this buffer's
     *         byte order; writes and invalid ranges are shared
     */
    IByteBuffer createSubBuffer(long start, long length) throws IOException;

    /**
     * Marks the bytes from start up to and including end as invalid, for example where a value
     * could not be relocated.
     */
    void invalidateRange(long start, long end) throws IOException;

    /**
     * @return whether a byte from start up to (not including) end is marked invalid
     */
    boolean isInvalidRange(long start, long end) throws IOException;
}
