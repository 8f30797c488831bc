/*
 * Presents a wrapped source as exactly mSize bytes, giving real bytes while the position lies
 * inside the source and zero bytes past its end. It keeps its own position and reseeks the wrapped
 * source on each read. close and getUnderlyingFile pass straight through to the wrapped source.
 */
package com.belbelio.debug.flashprogrammer.data;

import com.belbelio.debug.flashprogrammer.FlashProgrammerException;
import com.belbelio.debug.flashprogrammer.Messages;

import java.io.File;
import java.util.Arrays;

/**
 * A data source that wraps another data source and pads it at the end with null bytes
 * to provide a nominated size.
 */
public class PaddedDataSource implements IDataSource {

    private final IDataSource mSource;
    private final long mSize;
    
    private long mPos;

    /**
     * The size may exceed the wrapped source's size, and the excess reads as zeros.
     */
    public PaddedDataSource(IDataSource source, long size) {
        mSource = source;
        mSize = size;
        mPos = 0;
    }

    @Override
    public void close() {
        mSource.close();
    }

    @Override
    public long getSize() {
        return mSize;
    }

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
        size = Math.min(size, (int)(mSize - mPos));
        if (size > 0) {
            long sourcePos = mPos;
            // Counts the source bytes left from the current position; zero or less means the read
            // lies wholly in the padding.
            long sizeWithinSource = mSource.getSize() - sourcePos;
            if (sizeWithinSource > 0) {
                mSource.seek(sourcePos);
                // Reads every remaining source byte, then copyOf trims or zero-fills to size.
                // Example: source of 6, padded to 10, position 4, request 5 gives 2 source bytes
                // followed by 3 zeros.
                byte[] res = Arrays.copyOf(mSource.getData((int)sizeWithinSource), size);
                mPos += size;
                return res;
            }
            else {
                // All zeroes
                mPos += size;
                // Java zero-initialises new arrays, so this is pure padding.
                return new byte[size];
            }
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
