package com.belbelio.debug.trace.events.bytes;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

import javax.annotation.Nonnull;

/**
 * Low-level, unbuffered, ordered access to a sequence of blocks of bytes (chunks).
 */
public interface ChunkSource {
    /**
     *
     * @param index
     *            the index of this chunk
     * @return the content of the given chunk
     * @throws TraceDecodeBufferException
     *             if this particular chunk could not be read
     */
    @Nonnull
    public byte[] getChunk(final long index) throws DTSLException, TraceDecodeBufferException;
}
