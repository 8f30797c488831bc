package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.MiscUtils;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.SizedBitSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DSTREAMSTAuxProbeSourceMapper
{
    // 
    // Constants
    // 

    public static final int TRACE_SEARCH_FOOTER_SIZE = 16;
    public static final int SOURCE_MAP_BLOCK_SIZE = 16;
    private final SinkBufferStreamingTraceCapture m_StreamingTrace;

    // One valid flag bit per chunk in m_ValidFlags
    private static final int NUM_CHUNKS = 64;
    private static final int MAPPER_BLOCKS_PER_ST_DATA_BLOCK = 128;

    // A three dimensional data structure is used to store the source map data for a trace capture.
    // [CHUNK] -> [MDBC] -> [WORD]
    // Fixed sized chunks are store the map data for entire capture store. When more data in the store is
    // accessed these chunks will be filled out if not already present.
    // Multi-data blocks are 16 bytes to capture all the source ID's.
    private int[][] m_ChunkData; // Multi-data block chunks
    /**
     * Holds one bit per chunk, and NUM_CHUNKS is 64 to match the bits of a long. Shifts use 1L so
     * that chunks 32 to 63 do not wrap.
     */
    private long m_ValidFlags;
    private long m_BlocksCaptured;

    private final int m_BlocksPerChunk;
    private final int m_maxBlockCapacity;

    private int m_offsetBlocks;

    /**
     * Exception indicating that the DSTREAM-ST aux probe ID map feature is not supported
     */
    public static class DSTREAMSTAuxProbeIDMapNotSupportedException extends DTSLException
    {
        DSTREAMSTAuxProbeIDMapNotSupportedException()
        {
            super(Messages.DSTREAM_ST_AUX_PROBE_ID_MAP_NOT_SUPPORTED.format());
        }
    }

    // 
    // Members
    // 

    private boolean m_foundEndOfTrace = false;

    // Footer end of trace flags
    public static final byte[] FULL_SYNC_PADDING = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0x7f};
    public static final byte END_OF_TRACE_FLAG = (byte)0x80;
    public static final byte BAD_END_OF_TRACE_FLAG = (byte)0x20;
    public static final byte FOOTER_MARKER_BYTE = (byte)0xe1;

    // 
    // Implementation
    // 

    public DSTREAMSTAuxProbeSourceMapper(SinkBufferStreamingTraceCapture streamingTrace, long sourceMapSize) throws DTSLException
    {
        if ((sourceMapSize < 0) || ((sourceMapSize % 1024) != 0))
        {
            // Invalid size.
            throw new DTSLException(Messages.DSTREAM_ST_AUX_PROBE_ID_MAP_BAD_SIZE.format(String.format("0x%X", sourceMapSize)));
        }
        m_StreamingTrace = streamingTrace;
        // Each multi-data block is 16 bytes.
        m_BlocksPerChunk = (int)(sourceMapSize / 8);
        // sourceMapSize is a multiple of 1024, so m_BlocksPerChunk is a multiple of 128 and every
        // chunk holds whole data blocks. For 1024 this gives 128 blocks per chunk and 8192 blocks
        // across 64 chunks.
        m_maxBlockCapacity = m_BlocksPerChunk * NUM_CHUNKS;
    }

    /**
     * m_ChunkData becomes null, so reset must run before any chunk can be fetched again.
     */
    public void clear()
    {
        m_ChunkData = null;
        m_BlocksCaptured = 0;
    }

    /**
     * blocksCaptured is a raw count that includes footer blocks. It is converted to internal
     * blocks before being stored.
     */
    public void reset(long blocksCaptured, int traceFooterOffsetBytes) throws DTSLException
    {
        // This check runs before any state is touched, so a rejected size leaves the previous map
        // in place.
        if (blocksCaptured > m_maxBlockCapacity)
        {
            throw new DTSLException(Messages.DSTREAM_ST_AUX_PROBE_ID_STORAGE_ERROR.format(
                    String.format("0x%X", m_maxBlockCapacity * SOURCE_MAP_BLOCK_SIZE),
                    String.format("0x%X", blocksCaptured * SOURCE_MAP_BLOCK_SIZE)));
        }

        // The footer offset arrives in bytes. Dividing by the 16-byte footer size gives whole
        // blocks, which are added to every caller's block index and counted into m_BlocksCaptured.
        m_offsetBlocks = traceFooterOffsetBytes / TRACE_SEARCH_FOOTER_SIZE;
        // Dropping all chunk arrays and valid flags forces every chunk to be re-read from the
        // store.
        m_ChunkData = new int[NUM_CHUNKS][];
        m_ValidFlags = 0;
        m_foundEndOfTrace = false;
        
        // Set our captured blocks to the last footer in our 128 data block
        m_BlocksCaptured = convertToInternalLocation(blocksCaptured) + m_offsetBlocks;
    }

    /**
     * Returns -1 when nothing matches or when fewer than 128 blocks are captured. Throws on a bad
     * range or on an ID outside 0 to 0x6F.
     */
    public long findNextOccurrence(Set<Integer> ids, long startBlock, long numBlocks) throws DTSLException
    {
        // Add the offset
        startBlock += m_offsetBlocks;

        final long actualStartBlock = convertToInternalLocation(startBlock);
        long actualEndBlock = convertToInternalLocation(startBlock + numBlocks);
        // Reject negative or out of range requests
        if ((actualStartBlock < 0) || (numBlocks < 0) || (actualEndBlock > m_BlocksCaptured))
        {
            throw new DTSLException(Messages.DSTREAM_ST_AUX_PROBE_ID_MAP_SEARCH_FAILED.format(
                                    startBlock,
                                    startBlock + numBlocks));
        }
        if (m_BlocksCaptured < 1*MAPPER_BLOCKS_PER_ST_DATA_BLOCK)
        {
            // There was not 1 full 2K of data block stored
            return -1;
        }

        // The search works in whole 128-block groups because the map holds one footer per group.
        long alignedStart = MiscUtils.roundDownToBlock(actualStartBlock, MAPPER_BLOCKS_PER_ST_DATA_BLOCK);
        long alignedEnd = MiscUtils.roundUpToBlock(actualEndBlock, MAPPER_BLOCKS_PER_ST_DATA_BLOCK);
        if (alignedEnd > m_BlocksCaptured)
        {
            // Can't end on a 128 boundary if we got lots of samples with little data at the end
            alignedEnd = m_BlocksCaptured;
        }

        // Work out 128 bit wide search area.
        final int[] searchMap = new int[4];
        for (int id : ids)
        {
            if ((id < 0) || (id > 0x6F))
            {
                // Invalid ID asked to be found.
                throw new DTSLException(Messages.DSTREAM_ST_AUX_PROBE_ID_MAP_SEARCH_INVALID_ID.format(id));
            }
            // An ID selects word id/32 and bit id%32 of the 128-bit map; 0x41 sets bit 1 of word
            // 2. IDs above 0x6F are rejected, so word 3 only ever uses its low 16 bits.
            searchMap[id >>> 5] |= 0x1 << (id & 0x1F);
        }

        int firstChunk = (int)(alignedStart / m_BlocksPerChunk);
        // endChunk is exclusive and rounded up, so a range that ends inside a chunk still covers
        // that chunk.
        int endChunk = (int)((alignedEnd + m_BlocksPerChunk - 1) / m_BlocksPerChunk);

        // Find the first trace data occurrence of the multiple IDs.
        long curBlock = alignedStart;
        for (int chunk = firstChunk; chunk < endChunk; chunk ++ )
        {
            ensureEntriesAreFetched(chunk);

            // Every 128 internal blocks (one 2K data block) map to one 16-byte footer of four
            // 32-bit words. The word index is therefore four times the data block index within the
            // chunk.
            int multiDataBlockIdx = (int)((curBlock % m_BlocksPerChunk) / MAPPER_BLOCKS_PER_ST_DATA_BLOCK);
            int wordIdx = multiDataBlockIdx * 4;

            // Process the current chunk, a chunk always holds a whole number of ST aux probe blocks
            int blocksThisChunk = (int)Math.min(m_BlocksPerChunk - (wordIdx * 32), alignedEnd - curBlock);
            actualEndBlock = curBlock + blocksThisChunk;

            while (curBlock < actualEndBlock)
            {
                // Analyze the current multi-data block to look for the presence of one of the IDs.
                for (int i = 0; i < searchMap.length; i ++)
                {
                    // Check for each ID in the list of IDs.
                    int word = m_ChunkData[chunk][wordIdx ++];
                    if ((searchMap[i] & word) != 0)
                    {
                        // The value returned is a byte offset into the store, footers included, of
                        // the 128-block group that matched. The footer offset is taken back off
                        // and the result is clamped at zero.
                        long foundBlockAddress = convertToRealLocationInBuffer(curBlock);
                        // Found a block of trace data where one of the IDs is present.
                        return Math.max(0, foundBlockAddress - (m_offsetBlocks * TRACE_SEARCH_FOOTER_SIZE));
                    }
                }
                curBlock += MAPPER_BLOCKS_PER_ST_DATA_BLOCK;
            }
        }

        return -1;
    }

    private void ensureEntriesAreFetched(int chunk) throws DTSLException
    {
        if ((m_ValidFlags & (1L << chunk)) == 0)
        {
            storeMapEntries(chunk);
        }
    }

    private void storeMapEntries(int chunk) throws DTSLException
    {
        // The last chunk may hold fewer blocks than a full chunk.
        int numBlocks = (int)Math.min(m_BlocksCaptured - (chunk * m_BlocksPerChunk), m_BlocksPerChunk);

        // Get the map footer values
        ByteBuffer buf = readIDMap(chunk * m_BlocksPerChunk, numBlocks);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Copy the footer words into the chunk storage.
        int numFooterIntegers = buf.limit() / 4;
        // The length comes from the buffer limit. A full chunk holds four words per 128 blocks,
        // and a partial last chunk holds one extra group of four words for the final footer.
        m_ChunkData[chunk] = new int[numFooterIntegers];
        for (int i = 0; i < numFooterIntegers; i ++)
        {
            m_ChunkData[chunk][i] = buf.getInt();
        }

        m_ValidFlags |= (1L << chunk);
    }

    /**
     * Reports whether every chunk covering the range is already cached, without fetching anything.
     * The range checks and alignment are the same as in findNextOccurrence.
     */
    public boolean areMapEntriesFetched(long startBlock, long numBlocks) throws DTSLException
    {
        // Add the offset
        startBlock += m_offsetBlocks;

        long actualStartBlock = convertToInternalLocation(startBlock);
        long actualEndBlock = convertToInternalLocation(startBlock + numBlocks);
        // Reject negative or out of range requests
        if ((actualStartBlock < 0) || (numBlocks < 0) || (actualEndBlock > m_BlocksCaptured))
        {
            throw new DTSLException(Messages.DSTREAM_ST_AUX_PROBE_ID_MAP_SEARCH_FAILED.format(
                                    startBlock,
                                    startBlock + numBlocks));
        }

        long alignedStart = MiscUtils.roundDownToBlock(actualStartBlock, MAPPER_BLOCKS_PER_ST_DATA_BLOCK);
        long alignedEnd   = MiscUtils.roundUpToBlock(actualEndBlock, MAPPER_BLOCKS_PER_ST_DATA_BLOCK);
        if (alignedEnd > m_BlocksCaptured)
        {
            // Can't end on a 128 boundary if we got lots of samples with little data at the end
            alignedEnd = m_BlocksCaptured;
        }

        int firstChunk = (int)(alignedStart / m_BlocksPerChunk);
        int endChunk = (int)((alignedEnd + m_BlocksPerChunk - 1) / m_BlocksPerChunk);
        for (int chunk = firstChunk; chunk < endChunk; chunk ++ )
        {
            if ((m_ValidFlags & (1L << chunk)) == 0)
            {
                return false;
            }
        }

        return true;
    }

    private ByteBuffer readIDMap(int startBlock, int numBlocks) throws DTSLException
    {
        try
        {
            int numFooterBlockBytes = (numBlocks / MAPPER_BLOCKS_PER_ST_DATA_BLOCK) * TRACE_SEARCH_FOOTER_SIZE;
            // Add one for when we don't have a full 128 blocks and we need to process the special
            // whole trace footer with end of trace flags.
            ByteBuffer footerBuffer = ByteBuffer.allocate(numFooterBlockBytes + TRACE_SEARCH_FOOTER_SIZE);
            footerBuffer.order(ByteOrder.LITTLE_ENDIAN);

            byte[] lastFooter = new byte[TRACE_SEARCH_FOOTER_SIZE];

            // If there are no 128 bocks of data being requested we cannot process the footers, only the
            // block trace footer with the end of trace flags will only be found
            if (numBlocks >= 1*MAPPER_BLOCKS_PER_ST_DATA_BLOCK)
            {
                // Only allow requested blocks in whole integers
                int startFooterBlockAddress = (startBlock/MAPPER_BLOCKS_PER_ST_DATA_BLOCK)*TRACE_SEARCH_FOOTER_SIZE;

                // Footer reads need USE_FOOTER_MEMORY_SPACE set. The finally block switches it
                // back even if streaming throws, so later reads of trace data are not redirected.
                m_StreamingTrace.setConfigItem("USE_FOOTER_MEMORY_SPACE", "True");
                streamBytes(startFooterBlockAddress, numFooterBlockBytes, footerBuffer);
                m_StreamingTrace.setConfigItem("USE_FOOTER_MEMORY_SPACE", "False");

                // Grab the last footer we collected, is it the end of trace footer?
                footerBuffer.position(numFooterBlockBytes - TRACE_SEARCH_FOOTER_SIZE);
                footerBuffer.get(lastFooter);

                // Set found end of trace if the last footer we collected is the end of trace footer.
                m_foundEndOfTrace = isEndOfTraceFooter(lastFooter);


            }

            // Make sure our footer buffer contains an end of trace footer, this footer must always be
            // the last entry in our m_ChunkData, so if we found it, the last 4 int's are already zero
            // and we just need to increase the size of the footerBuffer. Otherwise we need to extract
            // the footer and put it in our footerBuffer
            if (numBlocks != m_BlocksPerChunk)
            {
                // Only a chunk shorter than m_BlocksPerChunk gets the extra footer group, and
                // storeMapEntries makes only the last chunk shorter.
                if (!m_foundEndOfTrace)
                {
                    ByteBuffer extractedFooter = extractFinalFooter(startBlock + numBlocks);
                    footerBuffer.put(extractedFooter);
                }
                else
                {
                    footerBuffer.put(new byte[TRACE_SEARCH_FOOTER_SIZE]);
                }
            }

            // Prepare the footerBuffer for reading
            footerBuffer.flip();

            return footerBuffer;
        }
        finally
        {
            m_StreamingTrace.setConfigItem("USE_FOOTER_MEMORY_SPACE", "False");
        }
    }

    private ByteBuffer extractFinalFooter(int finalBlockStart) throws DTSLException
    {
        ByteBuffer finalBlockData = ByteBuffer.allocate(64);
        ByteBuffer extractedFooter = ByteBuffer.allocate(TRACE_SEARCH_FOOTER_SIZE);

        // Round down to 64 bytes alignment
        long actualReadStart = convertToRealLocationInBuffer(finalBlockStart - m_offsetBlocks) - 64;
        // Worked example: if finalBlockStart less the offset is 130, the real end is 2080 bytes
        // plus two footers, which is 2112. Subtracting 64 gives 2048, already aligned, so bytes
        // 2048 to 2111 are scanned as four 16-byte candidates.
        actualReadStart = MiscUtils.roundDownToBlock(actualReadStart, 64);

        // Get the block at the final footer location, find the footer data
        streamBytes(actualReadStart, 64, finalBlockData);

        // Loop over the last block looking for a valid footer
        finalBlockData.flip();
        byte[] possibleFooter = new byte[TRACE_SEARCH_FOOTER_SIZE];
        // Every 16-byte slot of the 64 bytes is tried in order, and the first end-of-trace footer
        // wins. If none qualifies, the method throws.
        for(int i = 0; i < 4; i++)
        {
            finalBlockData.get(possibleFooter);
            if(isEndOfTraceFooter(possibleFooter))
            {
                extractedFooter.put(possibleFooter);
                extractedFooter.flip();
                return extractedFooter;
            }
        }

        // Throw exception if we get to this point without returning
        throw new DTSLException(Messages.DSTREAM_ST_AUX_PROBE_ID_FOOTER_NOT_FOUND.format());
    }

    // Have to check for both sync pad and end flag bits. The padding will have matched the Track ID, but with 6 flag bits  00
    // The End Flag can be either 0x80(full)|0x20(not full) - full is the likeliest unless we truncate a capture manually
    // so we check for both.
    private boolean isEndOfTraceFooter(byte[] footer)
    {
        boolean isFooter = (footer[14] == FOOTER_MARKER_BYTE);
        // The mask is ~0x7F | 0x20, which keeps bits 7 and 5 of the flag byte. Either
        // END_OF_TRACE_FLAG (full) or BAD_END_OF_TRACE_FLAG (not full) therefore qualifies, as
        // long as byte 14 is FOOTER_MARKER_BYTE. Sign extension of the byte changes nothing
        // because bit 7 is in the mask either way.
        boolean hasFlag = (footer[15] & (~0x7F | BAD_END_OF_TRACE_FLAG)) != 0;
        if (isFooter && hasFlag)
            return true;
        return false;
    }

    private void streamBytes(long startAddress, long numBytes, final ByteBuffer resultBuffer) throws DTSLException
    {
        IStreamingTraceListener listener = new IStreamingTraceListener()
        {
            public void traceData(ITraceCapture source, int streamID, ByteBuffer data)
            {
                // put advances the position of resultBuffer, so successive deliveries append.
                // Callers flip or reposition the buffer before reading it.
                resultBuffer.put(data);
            }

            public void message(ITraceCapture source, StreamingTraceMessage message)
            {
                // Do nothing
            }

            public void triggerRunLengthDone() throws DTSLException
            {
                // Do nothing
            }
        };

        m_StreamingTrace.addStreamingTraceListener(listener, Collections.singleton(-1));

        try
        {
            m_StreamingTrace.streamTraceFromStore(startAddress, numBytes);
        }
        finally
        {
            m_StreamingTrace.removeStreamingTraceListener(listener);
        }
    }

    public Map<Integer, SizedBitSet> buildPresenceMap(Set<Integer> streamIDs,
                                                      long startBlock, long numBlocks,
                                                      int sampleFactor) throws DTSLException
    {
        if (m_BlocksCaptured < 1*MAPPER_BLOCKS_PER_ST_DATA_BLOCK)
        {
            // There was no data captured anyway
            return Collections.emptyMap();
        }

        Map<Integer, SizedBitSet> presenceMap = new LinkedHashMap<Integer, SizedBitSet>();

        // Add the offset
        startBlock += m_offsetBlocks;

        // rounds start down to a 128 block boundary
        long alignedStart = MiscUtils.roundDownToBlock(startBlock, MAPPER_BLOCKS_PER_ST_DATA_BLOCK);
        // rounds end up to the next 128 block boundary
        long alignedEnd   = MiscUtils.roundUpToBlock(startBlock + numBlocks, MAPPER_BLOCKS_PER_ST_DATA_BLOCK);
        if (alignedEnd > m_BlocksCaptured)
        {
            // Can't end on a 128 boundary if we got lots of samples with little data at the end
            alignedEnd = m_BlocksCaptured;
        }

        int firstChunk = (int)(alignedStart / m_BlocksPerChunk);
        int endChunk = (int)((alignedEnd + m_BlocksPerChunk - 1) / m_BlocksPerChunk);

        for (int chunk = firstChunk; chunk < endChunk; chunk ++ )
        {
            ensureEntriesAreFetched(chunk);
        }

        // An empty set means every ID present anywhere in the aligned range is reported. To find
        // them, the words of all groups are ORed together.
        if (streamIDs.isEmpty())
        {
            // Get contents for stream filter to search for.
            int[] streamPresent = new int[4];

            for (long curBlock = alignedStart; curBlock < alignedEnd; curBlock += MAPPER_BLOCKS_PER_ST_DATA_BLOCK)
            {
                int chunk = (int)(curBlock / m_BlocksPerChunk);
                int multiDataBlockIdx = (int)((curBlock % m_BlocksPerChunk) / MAPPER_BLOCKS_PER_ST_DATA_BLOCK);
                int wordIdx = multiDataBlockIdx * 4;

                for (int i = 0; i < streamPresent.length; i ++)
                {
                    streamPresent[i & 3] |= m_ChunkData[chunk][wordIdx + i];
                }
            }
            // Build set of stream ids for present streams.
            streamIDs = new LinkedHashSet<Integer>();
            // Discovery starts at ID 1, so ID 0 is never reported even when its bit is set.
            for (int id = 0x01; id <= 0x6F; id ++)
            {
                if ((streamPresent[id >>> 5] & (0x1 << (id & 0x1F))) != 0x0)
                {
                    streamIDs.add(id);
                }
            }
        }

        // Now have list of stream IDs to build presence maps for.

        final int blocksPerSlice = MAPPER_BLOCKS_PER_ST_DATA_BLOCK  * sampleFactor;

        // Worked example: a sampleFactor of 4 gives 512 blocks per slice. A 1280-block range gives
        // ceil(1280/512) = 3 slices, and the last one covers only 256 blocks.
        int numSTBlocks = (int)((alignedEnd - alignedStart + blocksPerSlice - 1) / blocksPerSlice);

        for (int id : streamIDs)
        {
            int searchOffset = id >>> 5;
            int searchMask = 0x1 << (id & 0x1F);

            SizedBitSet streamPresence = new SizedBitSet(numSTBlocks);

            for (int ptBlock = 0; ptBlock < numSTBlocks; ptBlock ++)
            {
                // rather than make notoriously slow unaligned reads assemble the mapper results
                // from the fixed sized chunks we will always read the mapper entries that correspond
                // to one full block
                for (int sliceOffset = 0; sliceOffset < sampleFactor; sliceOffset ++)
                {
                    // This is the first block of data block sliceOffset within slice ptBlock.
                    long mapOffset = alignedStart + (ptBlock * sampleFactor + sliceOffset) *MAPPER_BLOCKS_PER_ST_DATA_BLOCK;
                    int chunk = (int)(mapOffset / m_BlocksPerChunk);
                    int multiDataBlockIdx = (int)((mapOffset % m_BlocksPerChunk) / MAPPER_BLOCKS_PER_ST_DATA_BLOCK);
                    int wordIdx = multiDataBlockIdx * 4;
                    // mapOffset could be past and of trace data, need to ensure that data block is valid here
                    if ((mapOffset < alignedEnd) && (m_ChunkData[chunk][wordIdx + searchOffset] & searchMask) != 0)
                    {
                        streamPresence.set(ptBlock);
                        // One hit marks the whole slice, so the remaining data blocks of that
                        // slice are skipped.
                        break;
                    }
                }
            }

            presenceMap.put(id, streamPresence);
        }

        return presenceMap;
    }

    private long convertToInternalLocation(long rawBlocksCaptured)
    {
        // Every 2048 bytes of data in the store is followed by a 16 byte footer.
        // Convert this raw block based value into the number of blocks we can access before
        // hitting a data footer.
        long totalData = rawBlocksCaptured * SOURCE_MAP_BLOCK_SIZE;
        // Worked example: 129 raw blocks are 2064 bytes, which is one 2048-byte data block plus
        // its footer. One footer is removed, leaving 128 internal blocks. 258 raw blocks give 256.
        long footersCaptured = (int)(totalData / (SOURCE_MAP_BLOCK_SIZE + 2048));
        return (totalData - (footersCaptured * SOURCE_MAP_BLOCK_SIZE)) / SOURCE_MAP_BLOCK_SIZE;
    }

    private long convertToRealLocationInBuffer(long storeBlock)
    {
        // Every 2048 bytes of data in the store is followed by a 16 byte footer.

        long totalData = storeBlock * SOURCE_MAP_BLOCK_SIZE;
        // This rounds up, so a partial data block already counts its footer. Block 128 gives 2048
        // bytes plus one footer, which is byte 2064. Block 1 gives 16 + 16 = 32, and block 0 gives
        // 0. The result is a byte address, not a block index.
        long dataFootersBefore = ((totalData + 2048 - 1) / 2048);
        return totalData + (dataFootersBefore * SOURCE_MAP_BLOCK_SIZE);
    }
}
