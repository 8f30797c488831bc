/*
 * Serves chunk number index as a byte range read from the source, starting at index times the
 * chunk size and cut short at the total size. Only a chunk at the end of the data can be shorter.
 */
package com.belbelio.debug.trace.events.bytes;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

import javax.annotation.Nonnull;

class SimpleChunker implements ChunkSource {

    public SimpleChunker(@Nonnull final Chunker.Source source, final int chunkSize) {
        m_source = source;
        m_chunk_size = chunkSize;
    }

    @Override
    @Nonnull
    public byte[] getChunk(final long index) throws DTSLException, TraceDecodeBufferException {
        // Example: chunk size 1024 and total size 2500 give chunk 2 the range 2048 to 2500, which
        // is 452 bytes.
        final long start = m_chunk_size * index;
        final long end = Math.min(start + m_chunk_size, totalSize());
        assert start <= end;
        return m_source.read(start, (int) (end - start));
    }

    private long totalSize() throws DTSLException {
        // The total size is asked of the source once and then reused.
        if (m_total_size == null) {
            m_total_size = m_source.totalSize();
        }
        return m_total_size;
    }

    @Nonnull
    private final Chunker.Source m_source;

    private final int m_chunk_size;

    private Long m_total_size;
}
