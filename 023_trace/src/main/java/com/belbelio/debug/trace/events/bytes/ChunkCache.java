package com.belbelio.debug.trace.events.bytes;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A memoizing {@link ChunkSource}.
 *
 * Functions as a cache, with {@link #m_max_bytes} of chunk data before ejecting the oldest ones.
 */
public class ChunkCache implements ChunkSource {

    public ChunkCache(@Nonnull final ChunkSource chunkSource, final long maxBytes) {
        m_upstream = chunkSource;
        m_max_bytes = maxBytes;
    }

    @Nonnull
    @Override
    public byte[] getChunk(final long index) throws DTSLException, TraceDecodeBufferException {
        final byte[] cached = m_cache.get(index);
        if (cached == null) {
            final byte[] fetched = m_upstream.getChunk(index);
            // cache the fetch, and eventually drop the LRU
            m_cache.put(index, fetched);
            m_total_bytes += fetched.length;
            return fetched;
        } else {
            return cached;
        }
    }

    @Nonnull
    private final Map<Long, byte[]> m_cache = new LinkedHashMap<Long, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final java.util.Map.Entry<Long, byte[]> eldest) {
            // The check runs once per put and removes at most one entry. size() > 1 keeps the
            // newest chunk even if it alone exceeds the limit.
            if (m_total_bytes > m_max_bytes && this.size() > 1) {
                // keep at least one chunk in the cache
                m_total_bytes -= eldest.getValue().length;
                return true;
            }
            return false;
        }
    };

    @Nonnull
    private final ChunkSource m_upstream;

    private final long m_max_bytes;

    private long m_total_bytes;

}
