/*
 * Walks the bytes of a chunked source forward and backward, using a chunk index and an offset
 * within that chunk. Chunks may be shorter than the nominal size, so positions are approximate.
 * seek scales a nominal position into the real chunk, and updateApproxBufferPosition scales it
 * back. compareTo and equals compare these nominal positions. Chunk index numChunks with offset 0
 * marks the end, and hasNext and hasPrevious first step across chunk boundaries.
 */
package com.belbelio.debug.trace.events.bytes;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

public class SourceStreamIterator implements TraceByteIterator, Comparable<SourceStreamIterator> {

    public SourceStreamIterator(@Nonnull final ChunkSource chunkSource, final int chunkSize, final long numChunks,
            final long approxBufferPosition) throws DTSLException, TraceDecodeBufferException {
        m_chunk_source = chunkSource;
        m_chunk_size = chunkSize;
        m_num_chunks = numChunks;
        seek(approxBufferPosition);
    }

    public void seek(final long approxBufferPosition) throws DTSLException, TraceDecodeBufferException {
        final long chunkIndex = approxBufferPosition / m_chunk_size;
        // An index equal to m_num_chunks is the end marker and is allowed; only an index past it
        // throws.
        if (chunkIndex > m_num_chunks) {
            throw new IndexOutOfBoundsException();
        }
        m_chunk_index = chunkIndex;
        final int remainder = (int) (approxBufferPosition % m_chunk_size);
        // Scales the remainder to the real chunk length, rounding up. Example: chunk size 1024,
        // real length 512 and remainder 513 give (513*512+1023)/1024 = 257.
        m_offset = (int) (((long) remainder * currentChunkLength() + m_chunk_size - 1L) / m_chunk_size);
        updateApproxBufferPosition();
    }

    private SourceStreamIterator(SourceStreamIterator s) {
        this.m_chunk_size = s.m_chunk_size;
        this.m_chunk_index = s.m_chunk_index;
        this.m_chunk_source = s.m_chunk_source;
        this.m_num_chunks = s.m_num_chunks;
        this.m_approx_buffer_position = s.m_approx_buffer_position;
        this.m_offset = s.m_offset;
    }

    @Override
    public boolean hasNext() throws DTSLException, TraceDecodeBufferException {
        alignForNext();
        if (m_chunk_index != m_num_chunks)
            return true;
        return false;

    }

    @Override
    public boolean hasPrevious() throws DTSLException, TraceDecodeBufferException {
        alignForPrevious();
        if (m_offset != 0)
            return true;
        return false;
    }

    @Override
    public byte next() throws DTSLException, TraceDecodeBufferException {
        // hasNext aligns first, so after a chunk's last byte this reads byte 0 of the next
        // non-empty chunk.
        if (hasNext()) {
            final byte result = access();
            m_offset++;
            updateApproxBufferPosition();
            return result;
        } else
            throw new NoSuchElementException();
    }

    @Override
    public byte previous() throws DTSLException, TraceDecodeBufferException {
        if (hasPrevious()) {
            m_offset--;
            final byte result = access();
            updateApproxBufferPosition();
            return result;
        } else
            throw new NoSuchElementException();
    }

    public SourceStreamIterator copy() {
        return new SourceStreamIterator(this);
    }

    private void alignForNext() throws DTSLException, TraceDecodeBufferException {
        // Loops so that empty chunks are skipped. It stops at the end marker, whose length reads
        // as 0.
        while (m_chunk_index != m_num_chunks && m_offset == currentChunkLength()) {
            m_offset = 0;
            ++m_chunk_index;
        }
    }

    private void alignForPrevious() throws DTSLException, TraceDecodeBufferException {
        // Lands on the end of the previous chunk, so previous() then steps back to that chunk's
        // last byte.
        while (m_chunk_index != 0 && m_offset == 0) {
            --m_chunk_index;
            m_offset = currentChunkLength();
        }
    }

    private int currentChunkLength() throws DTSLException, TraceDecodeBufferException {
        // The end marker has no chunk to fetch, so its length counts as 0.
        return m_chunk_index == m_num_chunks ? 0 : m_chunk_source.getChunk(m_chunk_index).length;
    }

    private byte access() throws DTSLException, TraceDecodeBufferException {
        return m_chunk_source.getChunk(m_chunk_index)[m_offset];
    }

    private void updateApproxBufferPosition() throws DTSLException, TraceDecodeBufferException {
        // scale the offset within the chunk to the nominal chunk size, in long to avoid overflow
        final int L = currentChunkLength();
        // Example: offset 257 in a 512-byte chunk with nominal size 1024 gives 514, not the 513
        // passed to seek, so positions only round-trip approximately.
        final long off = L == 0 ? 0 : m_offset * (long) m_chunk_size / L;
        m_approx_buffer_position = m_chunk_size * m_chunk_index + off;
    }

    @Override
    public long approxBufferPosition() {
        return m_approx_buffer_position;
    }

    @Override
    public long approxBufferSize() {
        // Nominal size, which can exceed the real total when the last chunk is short.
        return m_chunk_size * m_num_chunks;
    }

    @Override
    public int compareTo(final SourceStreamIterator o) {
        assert m_chunk_source == o.m_chunk_source;
        assert m_chunk_size == o.m_chunk_size;
        assert m_num_chunks == o.m_num_chunks;
        return Long.valueOf(this.approxBufferPosition()).compareTo(o.approxBufferPosition());
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof SourceStreamIterator && this.compareTo((SourceStreamIterator) o) == 0)
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        return m_chunk_source.hashCode() ^ (int) m_approx_buffer_position;
    }

    private final int m_chunk_size;

    /**
     * Which chunk we are currently in
     */
    private long m_chunk_index;

    @Nonnull
    private final ChunkSource m_chunk_source;

    private final long m_num_chunks;

    private long m_approx_buffer_position;

    /**
     * The offset of the iterator within the current chunk
     */
    private int m_offset;
}
