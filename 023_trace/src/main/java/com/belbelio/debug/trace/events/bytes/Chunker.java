package com.belbelio.debug.trace.events.bytes;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

import javax.annotation.Nonnull;

/**
 * Caching access to bytes from a Source. The Source can be thought of as a list of bytes and the Chunker as a way to treat it as a finite list of chunks (bytes arrays of
 * constant length).
 */
public class Chunker {
	/**
	 * Read-only access to a buffer of bytes
	 */
	public interface Source {
		/**
		 *
		 * @return approx. total size of the underlying buffer, in bytes
		 */
		public long totalSize() throws DTSLException;

		/**
		 * Read {@code length} bytes starting at {@code offset}
		 *
		 * @param offset
		 * @param length
		 * @return the bytes read
		 */
		@Nonnull
		public byte[] read(final long offset, final int length) throws DTSLException, TraceDecodeBufferException;
	}

	/**
	 * Default limit of 65536 bytes of chunk data in the cache.
	 */
	private static final long DEFAULT_CACHE_SIZE = 65536;

    /**
     * A {@link Chunker} with backing cache
     */
    public Chunker(@Nonnull final Source source, final int chunkSize) {
        this(source, chunkSize, DEFAULT_CACHE_SIZE);
    }

	/**
     * A {@link Chunker} with backing cache
     * @param source
     * @param chunkSize
     * @param cacheSize maximum number of bytes of chunk data kept in the cache
     */
    public Chunker(@Nonnull final Source source, final int chunkSize, final long cacheSize) {
        // chunkSize must be positive; numChunks and the iterators divide by it.
        assert chunkSize > 0;
        this.m_source = source;
        this.m_chunk_size = chunkSize;
        // Chunks are cut by SimpleChunker and memoized in a byte-bounded, least-recently-used
        // ChunkCache.
        m_chunk_source = new ChunkCache(new SimpleChunker(source, chunkSize), cacheSize);
    }

    /**
     * Get an iterator at the beginning of the underlying buffer
     *
     * @return
     */
    @Nonnull
    public SourceStreamIterator start() throws DTSLException, TraceDecodeBufferException {
        return new SourceStreamIterator(m_chunk_source, m_chunk_size, numChunks(), 0l);
    }

    /**
     * Get an iterator at the end of the buffer (once a client steps backward, they should get the last chunk).
     *
     * @return
     */
    @Nonnull
    public SourceStreamIterator end() throws DTSLException, TraceDecodeBufferException {

        // The end position is chunk_size * numChunks, at or past the real size. For example, 2500
        // bytes in 1024-byte chunks gives 3072. This seeks to chunk index numChunks, which has
        // length 0, so previous() steps into the last chunk.
        return new SourceStreamIterator(m_chunk_source, m_chunk_size, numChunks(), m_chunk_size * numChunks());
    }

    /**
     * Scrub to the given approximate buffer position
     *
     * @param approxBufferPosition
     *            the buffer position to scrub to
     * @return an iterator at the given buffer offset
     */
    @Nonnull
    public SourceStreamIterator iterAtApproxBufferPosition(long approxBufferPosition)
            throws DTSLException, TraceDecodeBufferException {
        // seek throws IndexOutOfBoundsException when the position divided by chunk size exceeds
        // numChunks.
        return new SourceStreamIterator(m_chunk_source, m_chunk_size, numChunks(), approxBufferPosition);
    }

    /**
     * @return how many chunks are in this buffer
     */
    private long numChunks() throws DTSLException {
        if (m_num_chunks == null) {
            // Ceiling division: 2500 bytes with a chunk size of 1024 gives 3 chunks. The size is
            // read once; later growth of the source is not seen.
            m_num_chunks = (m_source.totalSize() + m_chunk_size - 1) / m_chunk_size;
        }
        return m_num_chunks;
    }

    @Nonnull
    private final Source m_source;

	private final int m_chunk_size;

	@Nonnull
	private final ChunkSource m_chunk_source;
	
	private Long m_num_chunks;
}
