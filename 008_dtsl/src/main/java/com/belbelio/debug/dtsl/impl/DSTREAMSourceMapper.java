package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.SizedBitSet;
import com.belbelio.rddi.ITrace;
import com.belbelio.rddi.RDDIException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The class provides support for querying the set of source to stream IDs found in a DSTREAM trace capture.
 * The lookup uses the ID map stored on the device.
 */
public class DSTREAMSourceMapper
{
    /**
     * Raised when the device returns no ID map data for a read request.
     */
    public static class DSTREAMIDMapNotSupportedException extends DTSLException
    {
        DSTREAMIDMapNotSupportedException()
        {
            super(Messages.DSTREAM_IDMAP_NOT_SUPPORTED.format());
        }
    }

    public DSTREAMSourceMapper(ITrace trace, int traceConn)
    {
        m_Trace = trace;
        m_TraceConn = traceConn;
    }

    /**
     * Discard any cached ID map data.
     */
    public void clear()
    {
        // After this, reset() must be called before the next lookup so that the chunk array is
        // allocated again.
        m_ChunkData = null;
    }

    /**
     * Reinitialise ready for use on a new trace capture.
     * @param blocksCaptured The number of 4 byte blocks that are available to lookup
     */
    public void reset(int blocksCaptured)
    {
        // Each of the 32 chunk slots starts empty and every valid bit is cleared, so each chunk is
        // read from the device on first use.
        m_BlocksCaptured = blocksCaptured;
        // Create enough room to cover a 32MB trace capture, in 1MB chunks.
        m_ChunkData = new int[NUM_CHUNKS][];
        m_ValidFlags = 0;
    }

    /**
     * Search the ID map for the subrange of captured block provided looking for the
     * source IDs provided.
     * @param ids The IDs to search for. Values must be in the range 0-111.
     * @param startBlock The first 4 byte word to be searched (zero based).
     * @param numBlocks The number of 4 byte words to search.
     * @return Block index for the first search term to be found. -1 Means no matches found.
     * @throws DTSLException on general failure when trying to perform the search operation.
     */
    public int findNextOccurrence(Set<Integer> ids, int startBlock, int numBlocks) throws DTSLException
    {
        // The same bounds check guards all three public lookups. numBlocks of 0 is accepted.
        if (startBlock < 0 || numBlocks < 0 || (startBlock + numBlocks) > m_BlocksCaptured)
        {
            // Invalid request
            throw new DTSLException(Messages.DSTREAM_IDMAP_SEARCH_FAILED.format(startBlock, numBlocks));
        }
        // Fewer than 8 blocks is under two 4-block frames. The map entry of the first frame is
        // skipped, so nothing is left to search.
        if (m_BlocksCaptured < 8)
        {
            // Had less than 2 trace frames so no need to search (we ignore the first word).
            return -1;
        }

        // Each map entry is 4 ints (128 ID bits) and covers one 4-block frame, and the map sits
        // one frame ahead of the data. Example: startBlock 6 and numBlocks 5 search map blocks 8
        // to 16.
        int searchStart = startBlock & ~0x3; // Round down to nearest 4 block boundary term
        int searchEnd = (startBlock + numBlocks + 3) & ~0x3; // Round up to nearest 4 block boundary term

        // Skip past the entry for the first word
        searchStart += 4;
        searchEnd += 4;
        // Clamped so that reads stay within the captured map.
        if (searchEnd > m_BlocksCaptured)
        {
            searchEnd = m_BlocksCaptured;
        }

        int[] searchMap = new int[4]; // 128 bits in total
        for (int id : ids)
        {
            // IDs above 111 are rejected before any device access.
            if (id > 0x6f)
            {
                throw new DTSLException(Messages.DSTREAM_IDMAP_SEARCH_INVALID_ID.format(id));
            }
            // Example: ID 37 sets bit 5 of searchMap[1].
            searchMap[id >> 5] |= 1 << (id & 0x1f);
        }

        int firstChunk = (searchStart / BLOCKS_PER_CHUNK);
        // Ceiling division, so a partial last chunk is still fetched.
        int endChunk = (searchEnd + BLOCKS_PER_CHUNK - 1) / BLOCKS_PER_CHUNK;
        int curBlock = searchStart;
        for (int chunk = firstChunk; chunk < endChunk; ++chunk)
        {
            ensureEntriesAreFetched(chunk);
            // The offset is a multiple of 4 because chunk sizes and search starts are both
            // 4-aligned, so an entry never spans two chunks.
            int chunkOffset = (curBlock % BLOCKS_PER_CHUNK);
            int blocksThisChunk = Math.min(BLOCKS_PER_CHUNK - chunkOffset, searchEnd - curBlock);
            // Steps one frame (4 ints) at a time. BYTES_PER_BLOCK serves as the entry width here.
            for (int cEnd = curBlock + blocksThisChunk; curBlock < cEnd; curBlock += BYTES_PER_BLOCK)
            {
                for (int i = 0; i < BYTES_PER_BLOCK; ++i)
                {
                    int mapEntry = m_ChunkData[chunk][chunkOffset++];
                    // A hit reports the frame's first block. This can be up to 3 blocks before
                    // startBlock because the start was rounded down.
                    if ((searchMap[i] & mapEntry) != 0)
                    {
                        // Found match
                        return curBlock - 4; // We -4 to undo the skip past the entry for the first word
                    }
                }
            }
        }

        // Nothing found
        return -1;
    }

    /**
     * Check whether the ID map entries for the subrange of captured blocks have already been fetched.
     * @param startBlock The first 4 byte word to be checked (zero based).
     * @param numBlocks The number of 4 byte words to check.
     * @return true if all the entries covering the range are already fetched.
     * @throws DTSLException if the requested range is invalid.
     */
    public boolean areMapEntriesFetched(int startBlock, int numBlocks) throws DTSLException
    {
        // Uses the same range mapping as findNextOccurrence, so it tells whether that search would
        // need to read from the device.
        if (startBlock < 0 || numBlocks < 0 || (startBlock + numBlocks) > m_BlocksCaptured)
        {
            // Invalid request
            throw new DTSLException(Messages.DSTREAM_IDMAP_SEARCH_FAILED.format(startBlock, numBlocks));
        }

        int searchStart = startBlock & ~0x3; // Round down to nearest 4 block boundary term
        int searchEnd = (startBlock + numBlocks + 3) & ~0x3; // Round up to nearest 4 block boundary term
        // Skip past the entry for the first word
        searchStart += 4;
        searchEnd += 4;
        if (searchEnd > m_BlocksCaptured)
        {
            searchEnd = m_BlocksCaptured;
        }

        int firstChunk = (searchStart / BLOCKS_PER_CHUNK);
        int endChunk = (searchEnd + BLOCKS_PER_CHUNK - 1) / BLOCKS_PER_CHUNK;
        for (int chunk = firstChunk; chunk < endChunk; ++chunk)
        {
            if ((m_ValidFlags & (1 << chunk)) == 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieve the raw trace ID map for the given search range.
     * @param startBlock The first 4 byte block to read from the ID map
     * @param numBlocks Number of 4 byte blocks to be read from the ID map
     * @return a array containing the requested ID map entries
     * @throws DTSLException if we fail to access DSTREAM
     */
    public int[] getMapEntries(int startBlock, int numBlocks) throws DTSLException
    {
        // Unlike the searches, this returns raw map ints at exactly the indices asked for, with no
        // alignment and no first-frame skip.
        if (startBlock < 0 || numBlocks < 0 || (startBlock + numBlocks) > m_BlocksCaptured)
        {
            // Invalid request
            throw new DTSLException(Messages.DSTREAM_IDMAP_SEARCH_FAILED.format(startBlock, numBlocks));
        }

        int[] res = new int[numBlocks];
        int curBlock = startBlock;
        int firstChunk = (startBlock / BLOCKS_PER_CHUNK);
        int endChunk = (startBlock + numBlocks + BLOCKS_PER_CHUNK - 1) / BLOCKS_PER_CHUNK;
        for (int chunk = firstChunk; chunk < endChunk; ++chunk)
        {
            ensureEntriesAreFetched(chunk);
            int offset = (curBlock % BLOCKS_PER_CHUNK);
            int blocksThisChunk = Math.min(BLOCKS_PER_CHUNK - offset, startBlock + numBlocks - curBlock);
            // The copy is split at chunk boundaries. Each pass copies only what is left in the
            // current chunk.
            System.arraycopy(m_ChunkData[chunk], offset, res, curBlock - startBlock, blocksThisChunk);
            curBlock += blocksThisChunk;
        }

        return res;
    }

    /**
     * Retrieve information about the presence or absence of IDs in a particular range of the trace map.
     * The results are just as precise as the sample factor used.
     * If a sample factor of 1 is used the algorithm behaves and returns the same results as a query to the map via the
     * findNextOccurrence() function. If a larger sample factor is used the data is down sampled and should only be used
     * for generating rough statistics, not as precise results.
     *
     * @param streamIDs If not null, an array of stream IDs to to grab information about, if null, all valid IDs
     *                  will be searched.
     * @param startBlock The first 4 byte word to be searched (zero based)
     * @param numBlocks The number of 4 byte words to search.
     * @param sampleFactor Number of 4 byte blocks to test together at once and mark as present if any occurrence
     *                     of the ID is found. A factor of 1 guarantees precise results, slower. A larger factor
     *                     will run faster but will down sample the data reducing its accuracy.
     * @return A map of SizedBitSets where each bit set is used to track if a particular trace ID occurred in
     *         a particular chunk of the trace. The bit index relates to the index in the queried capture divided by
     *         sampleFactor*BytesPerBlock. The key in the returned map is the trace ID queried.
     * @throws DTSLException For general errors fetching map entries
     */
    public Map<Integer, SizedBitSet> buildPresenceMap(Set<Integer> streamIDs, int startBlock, int numBlocks, int sampleFactor) throws DTSLException
    {
        // A linked map keeps the result in the iteration order of streamIDs.
        final Map<Integer, SizedBitSet> presenceMap = new LinkedHashMap<Integer, SizedBitSet>();

        // Build a useful set of all the bits and blocks in the stream that we might be testing
        // Check all the chunks that could contain the data.
        // Calculate the number of 4 byte aligned blocks in the requested range
        int alignedStart = startBlock & ~0x3; // Round down to nearest 4 block boundary term
        // The same rounding and one-frame skip as findNextOccurrence, so a sample factor of 1
        // gives matching results.
        int alignedEnd = (startBlock + numBlocks + 3) & ~0x3; // Round up to nearest 4 block boundary term
        // Skip past the entry for the first word
        alignedStart += 4;
        alignedEnd += 4;
        if (alignedEnd > m_BlocksCaptured)
        {
            alignedEnd = m_BlocksCaptured;
        }

        // Load all the data into the cache (some of it might have already been fetched)
        int firstChunk = (alignedStart / BLOCKS_PER_CHUNK);
        int endChunk = (alignedEnd + BLOCKS_PER_CHUNK - 1) / BLOCKS_PER_CHUNK;
        for (int chunk = firstChunk; chunk < endChunk; ++chunk)
        {
            ensureEntriesAreFetched(chunk);
        }

        // First check which stream IDs are actually present to save us searching for IDs that are do not appear in the
        // capture.
        if (streamIDs == null)
        {
            // ORs every entry in the range to collect the union of IDs present. i & 0x3 picks the
            // word of the entry.
            int[] streamPresent = new int[4];
            for (int curBlock = alignedStart; curBlock < alignedEnd; curBlock += BYTES_PER_BLOCK)
            {
                final int chunk = (curBlock / BLOCKS_PER_CHUNK);
                int chunkOffset = (curBlock % BLOCKS_PER_CHUNK);
                for (int i = 0; i < BYTES_PER_BLOCK; ++i)
                {
                    streamPresent[i & 0x3] |= m_ChunkData[chunk][chunkOffset + i];
                }
            }

            // Store all valid stream IDs that we found in the data
            streamIDs = new LinkedHashSet<Integer>();
            // All 128 bits are scanned here, although findNextOccurrence only accepts IDs up to
            // 111.
            for (int i = 0; i < 128; ++i)
            {
                if ((streamPresent[i >> 5] & 1 << (i & 0x1f)) != 0)
                {
                    streamIDs.add(i);
                }
            }
        }

        // sampleFactor must be at least 1, because 0 divides by zero below. Example: a rounded range
        // of 100 blocks and factor 2 give 8 blocks per slice and 13 slices.
        final int blocksPerSlice = BYTES_PER_BLOCK * sampleFactor;
        final int numSlices = (alignedEnd - alignedStart + blocksPerSlice - 1) / blocksPerSlice;

        // Check the trace stream for each IDEntry specified in the set and add a new SizedBitSet entry for it to the map
        for (int id : streamIDs)
        {
            // Word index and bit mask of this ID within a 4-int entry.
            final int searchOffset = id >> 5;
            final int searchMask = 1 << (id & 0x1f);

            final SizedBitSet streamPresence = new SizedBitSet(numSlices);

            for (int slice = 0; slice < numSlices; ++slice)
            {
                for (int sliceOffset = 0; sliceOffset < sampleFactor; ++sliceOffset)
                {
                    // The frame index is slice * sampleFactor + sliceOffset. Multiplying by 4
                    // converts it to a map block offset.
                    int mapOffset = alignedStart + (slice * sampleFactor + sliceOffset) * 4;
                    int chunk = mapOffset / BLOCKS_PER_CHUNK;
                    int chunkOffset = mapOffset % BLOCKS_PER_CHUNK;
                    // The last slice may run past the requested range. Offsets beyond it count as
                    // absent.
                    if (mapOffset < alignedEnd && (m_ChunkData[chunk][chunkOffset + searchOffset] & searchMask) != 0)
                    {
                        // ID was present in this slice
                        streamPresence.set(slice);
                        break; // No need to search the rest of this slice, just move onto next one
                    }
                }
            }

            presenceMap.put(id, streamPresence);
        }

        return presenceMap;
    }

    /**
     * Make sure that the raw request data is available for the specified chunk
     * @param chunk chunk index to make sure we have data for
     * @throws DTSLException if we fail to fetch the data
     */
    private void ensureEntriesAreFetched(int chunk) throws DTSLException
    {
        // One bit of m_ValidFlags per chunk. Chunk indices stay below NUM_CHUNKS.
        if ((m_ValidFlags & (1 << chunk)) == 0)
        {
            storeMapEntries(chunk);
        }
    }

    /**
     * Read the ID map for one chunk from the DSTREAM device and cache it.
     * @param chunk the chunk index to read.
     * @throws DTSLException if we fail to access DSTREAM
     */
    private void storeMapEntries(int chunk) throws DTSLException
    {
        // The last chunk may be shorter than BLOCKS_PER_CHUNK.
        int blocksThisChunk = Math.min(m_BlocksCaptured - (chunk * BLOCKS_PER_CHUNK), BLOCKS_PER_CHUNK);
        m_ChunkData[chunk] = new int[blocksThisChunk];
        final ByteBuffer buf = readIDMapFromDSTREAM(chunk * BLOCKS_PER_CHUNK, blocksThisChunk);
        for (int i = 0; i < blocksThisChunk; ++i)
        {
            // The limit is set to the bytes the device returned, so a short reply makes getInt
            // throw BufferUnderflowException.
            m_ChunkData[chunk][i] = buf.getInt();
        }
        m_ValidFlags |= (1 << chunk);
    }

    /**
     * Read the ID map from the DSTREAM device.
     * @param startBlock The first 4 byte block to read from the ID map
     * @param numBlocks Number of 4 byte blocks to be read from the ID map
     * @return the source map as a buffer
     * @throws DTSLException if we fail to access DSTREAM
     */
    private ByteBuffer readIDMapFromDSTREAM(int startBlock, int numBlocks) throws DTSLException
    {
        // Create the request packet
        ByteBuffer readIDReq = ByteBuffer.allocate(9);
        // 9-byte request: one opcode byte, then the start block and block count, both
        // little-endian.
        readIDReq.order(ByteOrder.LITTLE_ENDIAN);
        readIDReq.put((byte) 2); // Read ID map request
        readIDReq.putInt(startBlock);
        readIDReq.putInt(numBlocks);

        // Create the response buffer
        ByteBuffer idData = ByteBuffer.allocate(numBlocks * 4);
        int[] dataUsed = new int[1];

        try
        {
            m_Trace.transaction(m_TraceConn, readIDReq.array(), idData.array(), dataUsed);
            // An empty reply is taken to mean that the device has no ID map support.
            if (dataUsed[0] <= 0)
            {
                throw new DSTREAMIDMapNotSupportedException();
            }
            // Set the buffer to the data that was sent back
            idData.order(ByteOrder.LITTLE_ENDIAN);
            idData.position(dataUsed[0]);
            // The limit becomes the bytes received, and reading restarts at 0.
            idData.flip();
            return idData;
        }
        catch (RDDIException e)
        {
            // Device failures are reported as DTSLException with the cause kept.
            throw new DTSLException(Messages.DSTREAM_IDMAP_READ_FAILED.format(), e);
        }
    }

    /**
     * 2^18 blocks of 4 bytes each is 1MB of trace.
     */
    private static final int BLOCKS_PER_CHUNK = 1 << 18;  // Blocks in 1MB of trace (256k blocks)
    /**
     * Chunk indices must stay below 32. This bounds both m_ChunkData and the valid-flag bits.
     */
    private static final int NUM_CHUNKS = 32;  // Max trace support is 32 1MB chunks (total 32MB)
    /**
     * Also used as the number of ints per map entry and the number of blocks per frame.
     */
    private static final int BYTES_PER_BLOCK = 4;

    private final ITrace m_Trace;
    private final int m_TraceConn;
    private int[][] m_ChunkData;
    private long m_ValidFlags;
    private int m_BlocksCaptured;
}
