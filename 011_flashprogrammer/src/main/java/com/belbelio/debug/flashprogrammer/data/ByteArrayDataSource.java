/*
 * Serves a private copy of a byte array through IDataSource, keeping a read position that seek
 * sets and getData advances. close does nothing, and there is no underlying file.
 */
package com.belbelio.debug.flashprogrammer.data;

import com.belbelio.debug.flashprogrammer.FlashProgrammerException;
import com.belbelio.debug.flashprogrammer.Messages;

import java.io.File;
import java.util.Arrays;

/**
 * A data source that gets its data from an array of bytes.
 */
public class ByteArrayDataSource implements IDataSource {
    
    private final byte[] mData;
    
    private int mPos;

    public ByteArrayDataSource(byte[] data) {
        // The array is cloned, so later changes to the caller's array do not reach this source.
        mData = data.clone();
        mPos = 0;
    }
    
    @Override
    public void close() { /* nothing to do */ }
    
    @Override
    public long getSize() {
        return mData.length;
    }

    @Override
    public void seek(long offset) throws FlashProgrammerException {
        // An offset equal to the length is rejected, so an empty array admits no seek at all.
        if (offset < 0 || offset >= mData.length) {
            throw new FlashProgrammerException(
                    Messages.INVALID_OFFSET.format(offset, 0L, mData.length - 1L));
        }
        mPos = (int)offset;
    }

    @Override
    public byte[] getData(int size) {
        // Clamps the request to the bytes left: with 10 bytes at position 8, a request for 5
        // returns 2 and leaves the position at 10.
        size = Math.min(size, mData.length - mPos);
        if (size > 0) {
            byte[] res = Arrays.copyOfRange(mData, mPos, mPos + size);
            mPos += size;
            return res;
        }
        else {
            return new byte[0];
        }
    }
    @Override
    public File getUnderlyingFile() {
        return null;
    }
}
