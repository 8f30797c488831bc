/*
 * Exposes the window from offset to offset plus size of another source as a source in its own
 * right. Its positions 0 to size minus 1 map onto the wrapped source by adding the offset. close
 * leaves the wrapped source open.
 */
package com.belbelio.debug.flashprogrammer.data;

import com.belbelio.debug.flashprogrammer.FlashProgrammerException;
import com.belbelio.debug.flashprogrammer.Messages;

import java.io.File;

/**
 * A virtual data source is a portion of an underlying data source.
 */
public class VirtualDataSource implements IDataSource {

    private final IDataSource mSource;
    private final long mOffset;
    private final long mSize;
    private long mPos;

    public VirtualDataSource(IDataSource source, long offset, long size) throws FlashProgrammerException {
        // Example: with a 100-byte source, offset 90 and size 10 pass, but size 11 fails. The
        // offset must lie inside the source, so an empty source cannot be sliced.
        if (offset < 0 || offset >= source.getSize() || size < 0 || offset + size > source.getSize()) {
            throw new FlashProgrammerException(
                    Messages.DATA_SOURCE_SLICE_INVALID.format(offset, size, source.getSize()));
        }
        mSource = source;
        mOffset = offset; 
        mSize = size;
        mPos = 0;
    }

    @Override
    public void close() { /* nothing to do */ }

    /**
     * Where the window starts within the wrapped source.
     */
    public long getOffset() { return mOffset; }

    @Override
    public long getSize() { return mSize; }

    @Override
    public void seek(long offset) throws FlashProgrammerException {
        if (offset < 0 || offset >= mSize) {
            throw new FlashProgrammerException(
                    Messages.INVALID_OFFSET.format(offset, 0L, mSize - 1));
        }
        mPos = offset;
    }

    @Override
    public byte[] getData(int size) throws FlashProgrammerException {
        // Clamps the request so a read never runs past the window's end.
        size = Math.min(size, (int)(mSize - mPos));
        if (size > 0) {
            // Reseeks on every read, so reads stay correct even if the wrapped source's position
            // was moved elsewhere.
            mSource.seek(mOffset + mPos);
            byte[] res = mSource.getData(size);
            // Advances by the length actually returned, which may be shorter than requested.
            mPos += res.length;
            return res;
        }
        else {
            return new byte[0];
        }
    }

    @Override
    public File getUnderlyingFile() {
        return mSource.getUnderlyingFile();
    }

}
