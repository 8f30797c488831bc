package com.belbelio.debug.flashprogrammer.data;

import com.belbelio.debug.flashprogrammer.FlashProgrammerException;

import java.io.File;

/**
 * An abstract data source.
 */
public interface IDataSource {
    
    /** Closes the data source. */
    public void close();
    
    /** Returns the size of the data source.
     * @return The size in bytes.
     */
    public long getSize();

    /**
     * Repositions the current position in the data source.
     * @param offset The offset to seek to.
     * @throws FlashProgrammerException if the current position cannot be changed.
     */
    public void seek(long offset) throws FlashProgrammerException;
    
    /**
     * Gets the specified number of bytes from the data source at the current position.
     * @param size The number of bytes requested.
     * @return The bytes read. If too few bytes are available the array returned
     * will be shorter than the request size. If no more bytes are available the 
     * array will be empty.
     * @throws FlashProgrammerException if an error occurs.
     */
    public byte[] getData(int size) throws FlashProgrammerException;

    /**
     * Gets the {@link File} that this data source manages (if any).
     * @return an {@link File} instance, or {@code null} if this data source does not
     * manage a {@link File}.
     */
    public File getUnderlyingFile();
}
