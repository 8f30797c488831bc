package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.MiscUtils;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceSearch;
import com.belbelio.debug.dtsl.interfaces.SizedBitSet;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.math.Numbers;
import com.belbelio.util.Units;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Store-and-forward capture for the DSTREAM ST aux probe. It caches the store of a sink-buffer
 * streaming capture and adds a trace search built on a per-16-byte-frame source mapper. Per-source
 * read-miss counts decide when a search is worth its cost.
 */
public class DSTREAMSTAuxProbeStoreAndForwardTraceCapture extends CachingStreamingTraceCapture
{
    private static final Log m_Log = LogFactory.getLog(DSTREAMSTAuxProbeStoreAndForwardTraceCapture.class);

    // The default capture chunk size.  DSTREAM assumes this as the trace buffer block size for enforcing
    // read alignment.
    public static final int STORE_BLOCK_SIZE = 64;
    /**
     * Passed to the base class as the block alignment. STORE_BLOCK_SIZE is passed separately as
     * the store block size.
     */
    private static final int BLOCK_ALIGNMENT = 8256;

    // Boolean config item to enable/disable use of Trace Search
    public static final String CFG_TRACE_SEARCH_ENABLE = "TRACE_SEARCH_ENABLE";

    /**
     * Size of each resolution entry used to indicate presence of a given source in the captured trace
     * (NB only valid when accessed via {@link ITraceSearchExtension2#getSourceDataPresence(long, long, int)})
     */
    public final static int SOURCE_MAP_RESOLUTION = 2048;

    // Sink trace search implementation
    private final TraceSearch traceSearch;

    // Stream Source Mapper to support Trace Search
    private final DSTREAMSTAuxProbeSourceMapper sourceMapper;
    /**
     * traceSearchMapSize / traceSearchMapSizeDivisor is the byte threshold doTraceSearch uses
     * twice: as the minimum available data before any search, and as the request size that always
     * triggers one.
     */
    private final long traceSearchMapSize;
    /**
     * Must be non-zero, since doTraceSearch divides by it.
     */
    private final int traceSearchMapSizeDivisor;

    /**
     * Byte offset of the footer frame. It stays 2048 until updateTraceInfo scans a wrapped store,
     * and both the data pipeline and the source mapper take it from here.
     */
    private int footerPos = 2048;

    /**
     * whether trace search is enabled
     */
    private boolean hasSourceMapper = true;

    /** information on how many the times the trace buffer returned by getSourceData has failed to return data
     *  for each source */
    private static class SourceReadMissInfo
    {
        /** how many the times the trace buffer returned by getSourceData has failed to return data for this source */
        int reads = 0;

        /** how much data each get source data failed to return for this source */
        long size = 0;
    }


    /** read miss information for each source, used to decide whether to do a trace search */
    final private Map<Integer, SourceReadMissInfo> sourceReadMissInfo = new HashMap<Integer, SourceReadMissInfo>();

    /** threshold below which trace search is unlikely ever to fetch un-traced frames from store
     *  based on the accumulation of all get source data reads failing to return data */
    private long sourceMissLikelyThresholdSize = Units.ByteUnit.KB.toBase(512);

    /** threshold below which trace search is unlikely ever to fetch un-traced frames from store
     *  based on the number of get source data reads with no data returned */
    private int sourceMissLikelyThresholdReads = 16;

    /**
     * The same object handed to super, kept with its own type so that unrecognised config items
     * can be forwarded to it.
     */
    private final SinkBufferStreamingTraceCapture dstreamStreamingTrace;

    DSTREAMSTAuxProbeStoreAndForwardTraceCapture(IConfiguration config,
                                                 SinkBufferStreamingTraceCapture streamingTrace,
                                                 String sinkName,
                                                 long maxSize,
                                                 long cacheFileSize,
                                                 int cacheBlockSize,
                                                 long traceSearchMapSize,
                                                 int traceSearchMapSizeDivisor) throws DTSLException
    {
        super(config, streamingTrace, sinkName, maxSize, BLOCK_ALIGNMENT, cacheFileSize, cacheBlockSize, STORE_BLOCK_SIZE);
        this.dstreamStreamingTrace = streamingTrace;
        this.traceSearch = new TraceSearch();
        this.traceSearchMapSize = traceSearchMapSize;
        this.traceSearchMapSizeDivisor = traceSearchMapSizeDivisor;
        // The mapper reads straight from the streaming capture, sized by traceSearchMapSize.
        this.sourceMapper = new DSTREAMSTAuxProbeSourceMapper(streamingTrace, traceSearchMapSize);
    }

    /**
     * State of the traceSearch
     */
    class TraceSearch implements ITraceSearch
    {
        /**
         * Whether this search capable of locating the next trace occurrence of a given source's trace data.
         * @return whether source data presence searches are supported
         */
        @Override
        public boolean hasStreamIDSearch()
        {
            // Read on every call, so a change to CFG_TRACE_SEARCH_ENABLE applies to the next
            // search with nothing rebuilt.
            return hasSourceMapper;
        }

        /**
         * Whether this search capable of generating a list of the {@link ITraceSearch#SEARCH_CHUNK_SIZE} blocks of trace data
         * where each source has trace data in the captured data.
         * @return whether source data presence searches are supported
         */
        public boolean hasPresenceMap() {
            return hasStreamIDSearch();
        }

        /**
         * Locate the next available occurrence of buffered data for one of the specified sources following the
         * previous occurrence.
         *
         * @param sources - set of sources to consider.
         * @param position offset into available buffer data to start search from
         * @param size size of region to consider search for trace data, from position onwards.
         * @return
         *     <ul>
         *        <li>if position found to contain relevant trace data, returns a position from which data should be
         *            returned from getSourceData</li>
         *        <li>Otherwise the specified position except if the configuration options prevent searchability </li>
         *        <li>{@code -1} if completed search for trace data but none occurred after {@code position}</li>
         *     </ul>
         * @throws DTSLException
         */
        @Override
        public synchronized long findNextOccurrence(Set<Integer> sources, long position, long size)
            throws DTSLException
        {
            // Runs before the enable check, so the state check applies even when search is off.
            checkNotActive();
            if (!hasStreamIDSearch())
                return position;

            // Sources -1, 0 and -2 are never searched. The caller gets position back and reads
            // from there unfiltered. doTraceSearch excludes the same set.
            if ( sources.contains(-1) || sources.contains(0) ||
                 sources.contains(-2)) {
                return position;
            }

            // search works in 16 byte frames
            long startIndex = Math.min(MiscUtils.roundDownToBlock(position, 16), getTraceDataAvailable()) / 16;
            // Both ends are clamped to the available data. Example: position 100 and size 50 give
            // frames 6 (96/16) to 10 (160/16), so 4 blocks. A region wholly past the end gives 0
            // blocks.
            long endIndex   = Math.min(MiscUtils.roundUpToBlock(position+size, 16), getTraceDataAvailable()) / 16;
            long numBlocks  = endIndex - startIndex;

            try
            {
                final long foundPTBlockAddress = sourceMapper.findNextOccurrence(sources, startIndex, numBlocks);
                // A negative mapper result becomes -1, meaning nothing further. Otherwise the
                // result is never earlier than position, even when the match is the frame that
                // contains position.
                return foundPTBlockAddress < 0? -1 : Math.max(position, foundPTBlockAddress);
            }
            catch(DTSLException dstle)
            {
                // A mapper failure is only logged. Returning position lets the read go ahead
                // unfiltered.
                m_Log.warn(Messages.DSTREAM_ST_AUX_PROBE_TRACE_SEARCH_FAILED);
                return position;
            }
        }

        /**
         * Obtain an bit map of the {@link ITraceSearchExtension2#SEARCH_CHUNK_SIZE} blocks of trace data in the region
         * ({@code position}..{@code position + size} - 1) where each source has trace data.
         *
         * @param sources - set of sources to consider.  If this set is empty, all sources are searched for.
         * @param position offset into buffer data to consider; should be a multiple of {@code resolution}, or an
         *                 exception generated.
         * @param size size of region to consider; if there is not this much data, just looks at the available data
         * @param resolution the width of an entry in the map; must be a power of 2 with {@code resolution >= }{@link #SOURCE_MAP_RESOLUTION}.
         * @return map indexed by source ID of bitsets where bit {@code n} is set if the corresponding
         *         block contains data for the given source.
         * @throws DTSLException no trace source data mapper available, or position not aligned to resolution, etc
         */
        public Map<Integer, SizedBitSet> getSourceDataPresence(Set<Integer> sources, long position, long size, int resolution)
            throws DTSLException
        {
            return doGetSourceDataPresence(sources, position, size, resolution);
        }

        /**
         * Obtain an bit map of the {@link ITraceSearchExtension2#SEARCH_CHUNK_SIZE} blocks of trace data in the region
         * ({@code position}..{@code position + size} - 1) where there is any trace data for any source.
         *
         * @param position offset into buffer data to consider; should be a multiple of {@code resolution}, or an
         *                 exception generated.
         * @param size size of region to consider; if there is not this much data, just looks at the available data
         * @param resolution the width of an entry in the map; must be a power of 2 with {@code resolution >= }{@link #SOURCE_MAP_RESOLUTION}.
         * @return map where entry {@code n} has a one bit if there is any trace for for the corresponding
         *         block of trace.
         * @throws DTSLException no trace source data mapper available, or position not aligned to resolution, etc
         */
        public Map<Integer, SizedBitSet> getSourceDataPresence(long position, long size, int resolution)
            throws DTSLException
        {
            // An empty source set asks for every source.
            return doGetSourceDataPresence(Collections.<Integer>emptySet(), position, size, resolution);
        }

        // common implementation of getSourceDataPresence
        private  Map<Integer, SizedBitSet> doGetSourceDataPresence(Set<Integer> sources, long position, long size, int resolution)
            throws DTSLException
        {
            checkNotActive();
            if (!hasStreamIDSearch())
                return Collections.emptyMap();
            // Example: resolution 8192 passes and gives sampleFactor 4. 3000 (not a power of two)
            // and 1024 (below 2048) throw.
            if (!Numbers.isPowerOfTwo(resolution) || resolution < SOURCE_MAP_RESOLUTION)
                throw new DTSLException(Messages.NOT_SUPPORTED);
            // Example: position 4096 with resolution 8192 is rejected.
            if (position % resolution != 0)
                throw new DTSLException(Messages.NOT_SUPPORTED);

            long startIndex = Math.min(MiscUtils.roundDownToBlock(position, 16), getTraceDataAvailable()) / 16;
            long endIndex   = Math.min(MiscUtils.roundUpToBlock(position+size, 16), getTraceDataAvailable()) / 16;
            long numBlocks  = endIndex - startIndex;
            // Always a whole power of two, given the checks above.
            int sampleFactor = resolution / SOURCE_MAP_RESOLUTION;

            return sourceMapper.buildPresenceMap(sources, startIndex, numBlocks, sampleFactor);
        }
    }

    /**
     * Get the {@link ITraceSearch} for this sink.
     *
     * @return the {@link DSTREAMSTAuxProbeStoreAndForwardTraceCapture.TraceSearch} for the sink.
     */
    @Override
    public ITraceSearch getTraceSearch()
    {
        return traceSearch;
    }

    /**
     * Handle trace capture sink configuration items.
     *
     * @param item Name of the configuration item to change.
     * @param val New value of the configuration item.
     * @throws DTSLException
     */
    public synchronized void setTraceConfigItem(String item, String val) throws DTSLException
    {
        switch (item)
        {
            case CFG_TRACE_SEARCH_ENABLE:
                // parseBoolean accepts "true" in any case. "1" also enables, and any other value,
                // null included, disables.
                hasSourceMapper = Boolean.parseBoolean(val) || "1".equals(val);
                break;
            default:
                // Pass on other options to the DSTREAM streaming trace capture.
                dstreamStreamingTrace.setConfigItem(item, val);
                break;
        }
    }

    /**
     * Creates a pipeline for processing the data into individual source buffers. The specific form of pipeline will
     * depend on the capture class configuration.
     *
     * @return The new pipeline.
     * @throws DTSLException
     */
    @Override
    protected DataPipeline makeDataPipeline(Map<Integer, ByteBuffer> streamBuffers, long bufferOffset, long bufferSize)
            throws com.belbelio.debug.dtsl.DTSLException {
        // Uses the footerPos from the latest updateTraceInfo.
        return PipelineFactory.makeDSTREAMSTAuxProbeStorePipeline(getCaptureSize(), streamBuffers, bufferOffset, bufferSize, footerPos);
    }

    @Override
    public void disconnect()
    {
        // Local search state is dropped before the base class disconnects.
        sourceMapper.clear();
        sourceReadMissInfo.clear();
        super.disconnect();
    }

    /**
     * Search the start of the store for the Footer ID frame and return its position.

     * @return Footer position
     * @throws DTSLException
     */
    private synchronized int getFooterPosition() throws DTSLException
    {
        // Read the first 2064 bytes of the store (rounded up to the store block size) and scan its 16 byte frames

        int alignedSize = (int) MiscUtils.roundUpToBlock(2064, STORE_BLOCK_SIZE);
        // 2064 rounded up to the 64-byte store block is 2112 (33 blocks), which keeps the read
        // block-aligned.
        ByteBuffer dstreamData = ByteBuffer.allocate(alignedSize);
        // Goes through this class's getSourceData. Source -1 is excluded from trace search, so
        // this is a raw read from offset 0.
        getSourceData(Collections.singletonMap(-1, dstreamData), 0, alignedSize);
        dstreamData.flip();

        byte[] buf = new byte[16];
        // Returns the first matching frame, so the result is a multiple of 16 between 0 and 2048.
        for (int pos = 0; pos < 2064; pos+=16)
        {
            dstreamData.get(buf);
            if (buf[14] == (byte)0xe1)
                return pos;
        }
        // No matching frame in the scanned bytes is an error, and updateTraceInfo passes it on.
        throw new DTSLException(Messages.DSTREAM_ST_AUX_PROBE_ID_FOOTER_NOT_FOUND);
    }

    /**
     * Determine the footer position depending on whether the trace capture store has wrapped.
     * Reset the source mapper and the read miss information.
     */
    @Override
    synchronized protected void updateTraceInfo() throws DTSLException {
        // Only a wrapped store needs scanning. This must come before reset, which takes 2048 -
        // footerPos. Example: a footer found at 2032 gives 16, and an unwrapped store gives 0.
        footerPos = hasWrapped() ? getFooterPosition() : 2048;
        sourceMapper.reset(getTraceDataAvailable()/16, 2048 - footerPos);
        // Cleared last, so any miss entry left by the footer read is also dropped.
        sourceReadMissInfo.clear();
    }

    /**
     * Synchronized implementation of {@link #getSourceData(Map, long, long)}.
     */
    @Override
    public synchronized void getSourceData(Map<Integer, ByteBuffer> sources, long position, long size)
        throws IndexOutOfBoundsException, DTSLException
    {
        checkNotActive();

        // Checked before anything touches the search or the base class.
        if (sources.isEmpty())
            throw new DTSLException(Messages.NO_SOURCES);

        if (position < 0 || size < 0)
            throw new IndexOutOfBoundsException();

        final ITraceSearch traceSearch = getTraceSearch();
        // doTraceSearch is evaluated only when search is enabled.
        if ( traceSearch.hasStreamIDSearch() && doTraceSearch(sources.keySet(), position, size) )
        {
            long foundPosition = traceSearch.findNextOccurrence(sources.keySet(), position, size);
            if (foundPosition<0)
            { // there is no relevant trace data to return
                for (ByteBuffer buf: sources.values())
                    buf.position(0);
                return; // so return as if have successfully read zero bytes
            }
            else  // else as if the client started its read from the first position with relevant trace data
            {
                // The end of the region is kept. Example: position 1000, size 4096 and a match at
                // 1600 give a read of 1600 with size 3496.
                size -= (foundPosition - position);
                position = foundPosition;
            }
        }

        // Uses the trimmed region when a search moved the start.
        super.getSourceData(sources, position, size);

        // update the read miss counts; counts are kept separately per Source ID to avoid accusing the wrong source of
        // misbehaving in the findNextOccurrence call. this does mean that in cases of persistent use of ITraceSearch
        // there will be a build up of sourceReadMissInfo entries here.

        for (Map.Entry<Integer, ByteBuffer> sourceData : sources.entrySet()) {
            final int key = sourceData.getKey();
            if (sourceData.getValue().position() == 0) { // this would seem to be a read miss
                SourceReadMissInfo missInfo;
                if (!sourceReadMissInfo.containsKey(key)) {
                    missInfo = new SourceReadMissInfo();
                    sourceReadMissInfo.put(key, missInfo);
                } else {
                    missInfo = sourceReadMissInfo.get(key);
                }
                // Adds the size actually requested, after any trimming by the search.
                missInfo.size += size;
                missInfo.reads += 1;
            } else { // this source occurred in the region returned, so clear any information about it
                // A hit erases the history, so both thresholds count consecutive misses only.
                sourceReadMissInfo.remove(key);
            }
        }

    }

    // dynamically determine if do a source mapper lookup
    //
    // first of all, if we have a saved block address vector, and the call is within range, or we get
    // one within range from the map, use it to make a decision

    private boolean doTraceSearch(Set<Integer> sources, long position, long size) throws DTSLException {
        // Same excluded set as findNextOccurrence, so these reads are never searched.
        if (sources.contains(-1) || sources.contains(0) ||
            sources.contains(-2)) // if searching for one of these sources
          return false;  // don't search

        // Same frame arithmetic as findNextOccurrence, so the range matches what a search would
        // cover.
        final long startIndex = Math.min(MiscUtils.roundDownToBlock(position, 16), getTraceDataAvailable()) / 16;
        final long endIndex = Math.min(MiscUtils.roundUpToBlock(position+size, 16), getTraceDataAvailable()) / 16;
        final long numBlocks = endIndex - startIndex;

        // we have a saved address vector, does it cover the range
        if (sourceMapper.areMapEntriesFetched(startIndex, numBlocks))
            return true;

        // not enough trace data to make a search worthwhile
        if (getTraceDataAvailable() < traceSearchMapSize/traceSearchMapSizeDivisor)
            return false;

        // check if we can predict we're going to have to read a lot from the store to find this
        // range of trace, based on previous miss records

        int sourcesLikelyToMiss = 0;
        // Sources with no miss history never count as likely to miss, so one new source blocks
        // this route.
        for (final int id : sources) {
            if (sourceReadMissInfo.containsKey(id)) {
                SourceReadMissInfo missInfo = sourceReadMissInfo.get(id);
                // a source is likely to miss once either its missed size or its missed read count reaches the threshold
                if (missInfo.size < sourceMissLikelyThresholdSize && missInfo.reads < sourceMissLikelyThresholdReads)
                    continue;
                sourcesLikelyToMiss += 1;
            }
        }

        // if all requested sources are likely to miss, then we can do the search.
        if (sourcesLikelyToMiss == sources.size())
            return true;

        // large requests also use the search
        return size >= traceSearchMapSize/traceSearchMapSizeDivisor;
    }
}
