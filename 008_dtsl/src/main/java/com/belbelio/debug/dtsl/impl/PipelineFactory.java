package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Responsible for creating data pipelines for different decode configurations.
 */
public class PipelineFactory {
    /**
     * Block size used by makeDSTREAMNonCoreSightPipeline. makeDSTREAMCoreSightPipeline keeps its
     * own local copy of the same value, so change both together.
     */
    static final int DSTREAM_BLOCK_SIZE     = 512;

    /**
     * Reads the requested window widened to alignment boundaries and sends the same bytes to every
     * source, with no decoding stage. The masks only round correctly when alignment is a power of
     * two. An empty sources map gives a pipeline with no start stage.
     */
    public static DataPipeline makeRawPipeline(long captureSize, int alignment, Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
        // Rounds position down to the alignment. The max clamps a negative result to 0.
        long readStart = Math.max(0, (position & ~(alignment-1L)));
        // Rounds the end up to the alignment and caps it at the capture end. Example: alignment
        // 16, position 0x25, size 0x10 gives readStart 0x20 and readSize 0x20, covering 0x20 to
        // 0x40.
        long readSize  = Math.min(captureSize - readStart, (position + size - readStart + (alignment-1L)) & ~(alignment-1L));
        
        PipelineBuilder builder = new PipelineBuilder(readStart, readSize, position, size);
        // With more than one source the builder puts a replicator at the head, so each sink
        // receives a copy of every byte read.
        for(Entry<Integer, ByteBuffer> entry : sources.entrySet()) {
            builder.addSink(entry.getKey(), entry.getValue());
        }
        
        return builder.build();
    }
    
    /**
     * Create a FastModel pipeline
     * @param captureSize size of the capture
     * @param position trace start position in the capture
     * @param size number of bytes of trace required
     * @param fmBlockSize block size to expect for the trace 
     * @param sources map of buffer to put data streams into, indexed by stream ID
     * @return data pipeline
     */
    @Deprecated
    public static DataPipeline makeFastModelPipeline(long captureSize, Map<Integer, ByteBuffer> sources, long position, long size, int fmBlockSize) throws DTSLException
    {
        // Define the range of blocks
        int capacityBlocks = (int)(captureSize / fmBlockSize);
        // Counts a trailing partial block as a whole block.
        if ( captureSize % fmBlockSize > 0 )
            capacityBlocks++;

        int startBlock = Math.max(0, (int)(position / fmBlockSize));
        int endBlock = Math.min((int)((position + size + (fmBlockSize-1)) / fmBlockSize), capacityBlocks);
        int blockCount = endBlock - startBlock;
        
        // The long casts keep the multiplication from overflowing int for large captures.
        long readPosition = startBlock * (long)fmBlockSize;
        long readSize = blockCount * (long)fmBlockSize;
        
        // Every sink gets the same read start and the same position/size window.
        Map<Integer, DataSink> sinks = createDataSinks(sources, readPosition, position, size);
        DataPipeline pipeline = new DataPipeline(readPosition, readSize);

        // Stages are built from the sinks outwards because each one takes its destination. Data
        // enters the block stripper, then goes to the sync stripper, then to the demux, which
        // feeds the sinks by stream ID.
        FastModelDemux demux = new FastModelDemux(asPiplineStageMap(sinks), fmBlockSize);
        FastModelSyncStripper syncStripper = new FastModelSyncStripper(demux);
        FastModelBlockStripper blockStripper = new FastModelBlockStripper(syncStripper, fmBlockSize);
        
        pipeline.setSinks(sinks);
        pipeline.setStart(blockStripper);
        
        return pipeline;
    }

    /**
     * Create a DSTREAM - CoreSight trace pipeline
     * @param captureSize capture size
     * @param sources map of buffer to put data streams into, indexed by stream ID
     * @param position trace start position in the capture
     * @param size number of bytes of trace required
     * @return data pipeline
     */
    public static DataPipeline makeCoreSightPipeline(long captureSize, Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
        // With an empty capture or nothing requested, the read starts at 0 and a readSize of -1 is
        // passed on as the unknown size.
        long readPosition = 0;
        long readSize = -1;
        if ( (captureSize > 0) && (size > 0) ) {
            // Rounds down to a 16-byte frame, then backs off 0x140 bytes (20 frames) so the
            // deformatter sees earlier frames before the requested data. Example: position 0x1234
            // gives 0x10F0.
            readPosition = Math.max(0, ((position & ~0xf) - 0x140));
            // Rounds the end up to a 16-byte frame boundary, capped at the capture end.
            readSize     = Math.min(captureSize - readPosition, (position + size - readPosition + 0xf) & ~0xf);
        }
        
        PipelineBuilder builder = new PipelineBuilder(readPosition, readSize, position, size);
        
        // add a deformatter for the CoreSight sources (all source ID > 0)
        Map<Integer, ByteBuffer> csSources = getFormattedSources(sources);
        // The deformatter has to go first because addDeformatter replaces the head. Sinks added
        // afterwards sit beside it in a replicator and receive the same undeformatted bytes.
        builder.addDeformatter(csSources);

        // add all non-CoreSight sources (source IDs <= 0)
        int[] nonCSStreams = { -1, 0, -2 };
        // Only IDs -1, 0 and -2 are taken here. Any other non-positive key in sources is ignored.
        for(int streamID : nonCSStreams) {
            ByteBuffer sourceBuffer = sources.get(streamID);
            if ( sourceBuffer != null ) {
                builder.addSink(streamID, sourceBuffer);
            }
        }
        
        return builder.build();
    }

    /**
     * Create a DSTREAM - CoreSight trace pipeline with stream synchronisation
     * @param captureSize capture size
     * @param sources map of buffer to put data streams into, indexed by stream ID
     * @param position trace start position in the capture
     * @param size number of bytes of trace required
     * @return data pipeline
     */
    public static DataPipeline makeCoreSightFrameSyncPipeline(long captureSize, Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
        final int FRAME_SIZE  = 16;                 // CoreSight frame size
        final int MAX_FRAMES  = 64;                 // search limit 

        // Backs off up to 64 frames (1024 bytes) so the SyncStripper can meet a sync sequence
        // before position. No frame alignment is applied.
        long readPosition = Math.max(0, position - MAX_FRAMES*FRAME_SIZE);
        // Reads one extra frame past the requested end, capped at the capture end.
        long readSize     = Math.min(captureSize- readPosition, (position + size - readPosition + FRAME_SIZE));

        PipelineBuilder builder = new PipelineBuilder(readPosition, readSize, position, size);
        
        // add a deformatter for the CoreSight sources (all source ID > 0)
        Map<Integer, ByteBuffer> csSources = getFormattedSources(sources);
        builder.addDeformatter(csSources);

        // add non-CoreSight stream 
        ByteBuffer sourceBuffer = sources.get(-2);
        if ( sourceBuffer != null )
            builder.addSink(-2, sourceBuffer);

        // add the synchronised stripper (if there are data streams in the pipeline)
        if ( !builder.isEmpty() ) {
            // The SyncStripper wraps the deformatter and stream -2, so only those get stripped
            // data. It is skipped when neither exists.
            builder.addStage(new SyncStripper(builder.head()));
        }

        // add the data streams that are not synchronised
        int[] extraDataStreams = { -1, 0 };
        // Streams -1 and 0 are added after the SyncStripper, so they sit beside it and receive the
        // bytes before sync sequences are removed.
        for(int streamID : extraDataStreams) {
            sourceBuffer = sources.get(streamID);
            if ( sourceBuffer != null ) {
                builder.addSink(streamID, sourceBuffer);
            }
        }
        
        return builder.build();
    }

    /**
     * Create a DSTREAM - CoreSight trace pipeline with ETB Bypass trailer mode
     * @param captureSize capture size
     * @param maxTrailerBytes max known trailer size
     * @param sources map of buffer to put data streams into, indexed by stream ID
     * @param position trace start position in the capture
     * @param size number of bytes of trace required
     * @return data pipeline
     */
    public static DataPipeline makeETBBypassPipeline(long captureSize, int maxTrailerBytes, Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
        if ( sources.isEmpty() ) {
            throw new DTSLException(Messages.NO_SOURCES.format());
        }
        
        long readPosition = position;
        long readSize     = size;
        
        // if the read reaches the possible trailer, read up to the end of the capture
        long possibleTrailerPos = Math.max(0, (captureSize - maxTrailerBytes));
        // If the request reaches the last maxTrailerBytes of the capture, the read runs to the
        // capture end and starts no later than that region. Example: capture 4096, maxTrailerBytes
        // 64, position 4040, size 10 gives readPosition 4032 and readSize 64.
        if ( position + size >= possibleTrailerPos ) {
            if ( position > possibleTrailerPos )
                readPosition = possibleTrailerPos;
            readSize = (captureSize - readPosition);
        }
        
        PipelineBuilder builder = new PipelineBuilder(readPosition, readSize, position, size);
        for(Entry<Integer, ByteBuffer> entry : sources.entrySet()) {
            // Stream -1 is held back so it can be attached outside the stripper and receive
            // unstripped bytes.
            if ( entry.getKey() != -1 )
                builder.addSink(entry.getKey(), entry.getValue());
        }
        
        if ( !builder.isEmpty() ) {
            // The stripper is given readPosition and captureSize, so these must match the read set
            // up above.
            builder.addStage(new BypassEndOfTraceStripper(builder.head(), readPosition, captureSize));
        }
    
        ByteBuffer rawBuffer = sources.get(-1);
        if ( rawBuffer != null )
            builder.addSink(-1, rawBuffer);
            
        return builder.build();
    }

    /**
     * Create a non-CoreSight trace pipeline on the DSTREAM.
     * @param captureSize capture size
     * @param portWidth port size
     * @param sources map of buffer to put data streams into, indexed by stream ID
     * @param position trace start position in the capture
     * @param size number of bytes of trace required
     * @return data pipeline
     */
    public static DataPipeline makeDSTREAMNonCoreSightPipeline(long captureSize, int portWidth, Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
        if ( sources.isEmpty() ) {
            throw new DTSLException(Messages.NO_SOURCES.format());
        }
        
        // Start rounds down and end rounds up to whole 512-byte blocks. Example: position 700,
        // size 400 reads blocks 1 and 2, from 512 to 1536.
        int startBlock = (int)((position) / DSTREAM_BLOCK_SIZE);
        int endBlock = (int)((position + size + (DSTREAM_BLOCK_SIZE-1))/ DSTREAM_BLOCK_SIZE);
        int blockCount = endBlock - startBlock;
        
        long readPosition = startBlock * (long)DSTREAM_BLOCK_SIZE;
        long readSize = blockCount * (long)DSTREAM_BLOCK_SIZE;
        
        PipelineBuilder builder = new PipelineBuilder(readPosition, readSize, position, size);
        // Every stream except -1 goes behind the block stripper. Stream -1 is attached afterwards,
        // so it receives the blocks unstripped.
        for(Entry<Integer, ByteBuffer> entry : sources.entrySet()) {
            if ( entry.getKey() != -1 )
                builder.addSink(entry.getKey(), entry.getValue());
        }
        
        if ( !builder.isEmpty() ) {
            builder.addStage(new DSTREAMBlockStripper(builder.head(), portWidth));
        }
        
        ByteBuffer rawBuffer = sources.get(-1);
        if ( rawBuffer != null )
            builder.addSink(-1, rawBuffer);

        return builder.build();
    }

    /**
     * Create a DSTREAM - CoreSight trace pipeline.
     * @param captureSize capture size
     * @param sources map of buffer to put data streams into, indexed by stream ID
     * @param position trace start position in the capture
     * @param size number of bytes of trace required
     * @return data pipeline
     */
    public static DataPipeline makeDSTREAMCoreSightDeformatterPipeline(long captureSize, Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
        // Builds the same pipeline as makeDSTREAMCoreSightPipeline.
        return makeDSTREAMCoreSightPipeline(captureSize, sources, position, size);
    }
    
    /**
     * Create a DSTREAM - CoreSight trace pipeline.
     * @param captureSize capture size
     * @param sources map of buffer to put data streams into, indexed by stream ID
     * @param position trace start position in the capture
     * @param size number of bytes of trace required
     * @return data pipeline
     */
    public static DataPipeline makeDSTREAMCoreSightPipeline(long captureSize, Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
        final int BLOCK_SIZE       = DSTREAM_BLOCK_SIZE; // the DSTREAM block size
        final int SLOP_BLOCKS      = 2;             // search limit
        
        // Counts whole blocks only, so a trailing partial block is never read.
        int possibleBlocks = (int)(captureSize / BLOCK_SIZE);
        // Backs off two blocks before the block holding position and reads one block past the
        // rounded-up end. Example: position 3000, size 100 in a large capture reads blocks 3 to 7,
        // from 1536 to 4096.
        int startBlock = Math.max(0, (int)(position / BLOCK_SIZE) - SLOP_BLOCKS);
        int endBlock = Math.min((int)((position + size + (BLOCK_SIZE-1))/ BLOCK_SIZE)+1, possibleBlocks);
        int blockCount = endBlock - startBlock;
        
        long readPosition = startBlock * (long)BLOCK_SIZE;
        long readSize = blockCount * (long)BLOCK_SIZE;
        
        PipelineBuilder builder = new PipelineBuilder(readPosition, readSize, position, size);
        
        // add a deformatter for the CoreSight sources
        Map<Integer, ByteBuffer> csSources = getFormattedSources(sources);        
        builder.addDeformatter(csSources);

        // add sync stripper and non-CS streams
        ByteBuffer sourceBuffer = sources.get(-2);
        if ( sourceBuffer != null )
            builder.addSink(-2, sourceBuffer);

        // add the synchronized stripper (if there are data streams in the pipeline)
        if ( !builder.isEmpty() ) {
            builder.addStage(new SyncStripper(builder.head()));
        }

        // add the data streams that will be synchronized/formatted in 16-byte frames
        sourceBuffer = sources.get(0);
        if ( sourceBuffer != null )
            builder.addSink(0, sourceBuffer);

        // any data streams after this next step treat it as a raw stream
        
        if ( !builder.isEmpty() ) {
            // This stage wraps everything added so far, so it becomes the entry point. CoreSight
            // sources and -2 get block stripping then sync stripping, stream 0 gets block
            // stripping only, and -1, added next, gets neither.
            builder.addStage(new DSTREAMBlockStripper(builder.head(), 32));
        }
        
        sourceBuffer = sources.get(-1);
        if ( sourceBuffer != null )
            builder.addSink(-1, sourceBuffer);
            
        return builder.build();
    }

    /**
     * Create a DSTREAM - CoreSight trace pipeline for DSTREAM-ST streams.
     * @param captureSize capture size
     * @param sources map of buffer to put data streams into, indexed by stream ID
     * @param position trace start position in the capture
     * @param size number of bytes of trace required
     * @return data pipeline
     */
    public static DataPipeline makeDSTREAMSTCoreSightPipeline(long captureSize, Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
        final int DSTREAM_ST_CS_FOOTER_OFFSET       = 2048;
        
        PipelineBuilder builder = createDSTREAMSTCoreSightPipelineBuilder(captureSize, sources, position, size, DSTREAM_ST_CS_FOOTER_OFFSET);
        
        // add the raw stream
        ByteBuffer sourceBuffer = sources.get(-1);
        // Added after the large block stripper, so stream -1 receives the capture unstripped.
        if ( sourceBuffer != null )
            builder.addSink(-1, sourceBuffer);
        
        return builder.build();
    }
    
    /**
     * Create a DSTREAM-ST AuxProbe store trace pipeline
     * @param captureSize capture size
     * @param sources map of buffer to put data streams into, indexed by stream ID
     * @param position trace start position in the capture
     * @param size number of bytes of trace required
     * @param footerOffset footer position passed to the large block stripper
     * @return data pipeline
     */
    public static DataPipeline makeDSTREAMSTAuxProbeStorePipeline(long captureSize, Map<Integer, ByteBuffer> sources, long position, long size, int footerOffset) throws DTSLException
    {
        PipelineBuilder builder = createDSTREAMSTCoreSightPipelineBuilder(captureSize, sources, position, size, footerOffset);
        
        if ( !builder.isEmpty() ) {
            // Added last, so it runs first: padding is removed before the large block stripper and
            // the deformatter see the data.
            builder.addStage(new DSTREAMSTAuxProbeStorePaddingStripper(builder.head()));
        }
        
        // add the raw stream
        ByteBuffer sourceBuffer = sources.get(-1);
        if ( sourceBuffer != null )
            builder.addSink(-1, sourceBuffer);

        return builder.build();
    }
    
    /**
     * Add common requirements for DSTREAM-ST CoreSight streams.
     */
    private static PipelineBuilder createDSTREAMSTCoreSightPipelineBuilder(long captureSize, Map<Integer, ByteBuffer> sources, long position, long size, int footerOffset) throws DTSLException
    {
        long readPosition = 0;        // must read from the start of the data
        long readSize = -1;           // required read size is unknown
        
        // With an empty capture or nothing requested, the defaults above are kept.
        if ( (captureSize > 0) && (size > 0) ) {
            // start one 2064 byte block before the block containing the position
            long pageBeforePosition = MiscUtils.roundDownToBlock(position, 2064L) - 2064L;
            readPosition = Math.max(0, pageBeforePosition);
            
            // round the end of the read up to a 16 byte boundary
            long endAlignedPosition = position + size;
            // Example: readPosition 2064, position 5000, size 100 gives a span of 3036, which
            // rounds up to 3040.
            long endAlignedSizeNeeded = MiscUtils.roundUpToBlock(endAlignedPosition - readPosition, 16L);
            readSize = Math.min(captureSize - readPosition, endAlignedSizeNeeded);
        }
        
        PipelineBuilder builder = new PipelineBuilder(readPosition, readSize, position, size);
        
        // add a deformatter for the CoreSight sources
        Map<Integer, ByteBuffer> csSources = getFormattedSources(sources);     
        // Must come first, because addDeformatter replaces any existing head.
        builder.addDeformatter(csSources);
        
        // add DIB Stream and Capture Stream
        ByteBuffer sourceBuffer = sources.get(-2);
        if ( sourceBuffer != null )
            builder.addSink(-2, sourceBuffer);
        
        sourceBuffer = sources.get(0);
        if ( sourceBuffer != null )
            builder.addSink(0, sourceBuffer);
        
        // final step to take care of the footer
        if ( !builder.isEmpty() ) {
            // Wraps the deformatter and streams -2 and 0. Callers add -1 after this returns, so
            // that stream stays unstripped.
            builder.addStage(new DSTREAMLargeBlockStripper(builder.head(), footerOffset));
        }
        
        return builder;
    }

    /**
     * Ensure there is only one source ID and return it.
     * @param sources map of source IDs to buffers
     * @return stream ID (key).
     * @throws DTSLException if there is not exactly one source
     */
    public static int getOneSourceID(Map<Integer, ByteBuffer> sources) throws DTSLException
    {
        if ( sources.size() != 1) {
            throw new DTSLException(Messages.ONLY_ONE_SOURCE.format());
        }
        return sources.keySet().iterator().next();
    }


    /**
     * Filter all non-CoreSight IDs from the sources map
     * @param sources original map of sources
     * @return map of CoreSight sources (all IDs > 0)
     */
    public static Map<Integer, ByteBuffer> getFormattedSources(Map<Integer, ByteBuffer> sources)
    {
        // ensure we are only working with "real" formatted sources - ignore special IDs
        Map<Integer, ByteBuffer> csSources = new HashMap<Integer, ByteBuffer>();
        for(Entry<Integer, ByteBuffer> entry : sources.entrySet()) {
            // Zero and negative IDs are special streams and are dropped. The input map is not
            // modified.
            if ( entry.getKey() > 0 )
                csSources.put(entry.getKey(), entry.getValue());
        }
        return csSources;
    }

    /**
     * Filter all non-CoreSight IDs from a pipline stage map
     * @param stages original map of stages
     * @return map of CoreSight stages (all IDs > 0)
     */
    public static Map<Integer, IDataPipelineStage> getFormattedStages(Map<Integer, IDataPipelineStage> stages)
    {
        // ensure we are only working with "real" formatted sources - ignore special IDs
        Map<Integer, IDataPipelineStage> csSources = new HashMap<Integer, IDataPipelineStage>();
        for(Entry<Integer, IDataPipelineStage> entry : stages.entrySet()) {
            if ( entry.getKey() > 0 )
                csSources.put(entry.getKey(), entry.getValue());
        }
        return csSources;
    }
    
    /**
     * Create a map of data items keyed by source ID containing a single data sink.
     * @param sources map of buffers keyed by ID
     * @param sourceStart start position of source buffers
     * @param readPosition start position for the sink
     * @param requestSize max read size for the sink
     * @return map containing one source+sink
     * @throws DTSLException if there are no sources
     */
    public static Map<Integer, DataSink> createSingleDataSink(Map<Integer, ByteBuffer> sources, long sourceStart, long readPosition, long requestSize) throws DTSLException {
        if ( sources.isEmpty() ) 
            throw new DTSLException(Messages.PIPELINE_NO_DATA_SINKS.format());
        
        // With more than one entry, the one chosen depends on the map's iteration order and the
        // rest are ignored.
        Entry<Integer, ByteBuffer> src = sources.entrySet().iterator().next();
        Integer id = src.getKey();
        ByteBuffer buf = src.getValue();
        
        DataSink sink = new DataSink(sourceStart, readPosition, requestSize, buf);
        // The returned map is immutable.
        return Collections.singletonMap(id, sink);
    }
    
    /**
     * Create a map of data items containing a data sink for each source.
     * @param sources map of buffers keyed by ID
     * @param sourceStart start position of the sources
     * @param sinkStart start position of each sink 
     * @param sinkSize allowable size of each sink 
     * @return map of sources and sinks - one pair for each source.
     */
    public static Map<Integer, DataSink> createDataSinks(Map<Integer, ByteBuffer> sources, long sourceStart, long sinkStart, long sinkSize) {
        Map<Integer, DataSink> sinks = new HashMap<Integer, DataSink>();
        for(Entry<Integer, ByteBuffer> source : sources.entrySet()) {
            DataSink dest = new DataSink(sourceStart, sinkStart, sinkSize, source.getValue());
            sinks.put(source.getKey(), dest);
        }
        return sinks;
    }

    /**
     * Return the only sink in a map, encoding the one sink requirement.
     * @param sinks Map of sinks.
     * @return The only sink
     * @throws DTSLException If there is not exactly one sink.
     */
    public static DataSink getOneSink(Map<Integer, DataSink> sinks) throws DTSLException {
        if ( sinks.size() != 1) {
            throw new DTSLException(Messages.ONLY_ONE_SOURCE.format());
        }
        return sinks.values().iterator().next();
    }

    /**
     * Copy a map of sinks into a map of the pipeline stage interface.
     * @param sinks original map of sinks
     * @return new map with the same entries, values typed as the parent type
     */
    public static Map<Integer, IDataPipelineStage> asPiplineStageMap(Map<Integer, DataSink> sinks) 
    {
        // A new map is needed because Map<Integer, DataSink> is not a Map<Integer,
        // IDataPipelineStage>. Later changes to it do not touch sinks.
        Map<Integer, IDataPipelineStage> out = new HashMap<Integer, IDataPipelineStage>();
        out.putAll(sinks);
        return out;
    }

    /**
     * Helper builder
     */
    public static class PipelineBuilder {
        /**
         * head is the current entry stage. Sinks added while a head exists share its input through
         * a replicator, and each new stage wraps the current head, so the last stage added is the
         * first to see data.
         */
        private final long position;
        private final long size;
        private final long readStart;
        private final long readSize;
        private Map<Integer, DataSink> sinks = new HashMap<Integer, DataSink>();
        private IDataPipelineStage head;
        
        /**
         * readPosition and readSize describe the capture read, and position and size are the
         * window every sink keeps. readSize may be -1 when it is unknown.
         */
        public PipelineBuilder(long readPosition, long readSize, long position, long size) {
            super();
            this.readStart = readPosition;
            this.readSize  = readSize;
            this.position = position;
            this.size = size;
        }
        
        public boolean isEmpty() {
            if ( head == null )
                return true;
            return false;
        }
        
        public IDataPipelineStage head() {
            return head;
        }
        
        /**
         * Replaces the head without wrapping it. The stage passed in must already hold the old
         * head as its destination, or the old chain is dropped.
         */
        public void addStage(IDataPipelineStage stage) {
            head = stage;
        }
        
        public void addDeformatter(Map<Integer, ByteBuffer> sourceBuffers) throws DTSLException
        {
            // An empty map leaves the builder unchanged. Otherwise the deformatter replaces any
            // existing head, so it must be added before anything else.
            if ( !sourceBuffers.isEmpty() ) {
                Map<Integer, DataSink> fmtSinks = createDataSinks(sourceBuffers, readStart, position, size);
                sinks.putAll(fmtSinks);
                Deformatter deformatter = new Deformatter(asPiplineStageMap(fmtSinks));
                head = deformatter;
            }
        }
        
        public void addSink(int streamID, ByteBuffer sourceBuffer) 
        {
            // A repeated stream ID replaces the map entry, but the earlier sink stays attached to
            // the head.
            DataSink dest = new DataSink(readStart, position, size, sourceBuffer);
            sinks.put(streamID, dest);
            
            if ( head == null )
                head = dest;
            else { 
                // An existing replicator is extended rather than nested, so sinks added in a row
                // all receive the same bytes.
                if ( head instanceof DataPipelineReplicator ) {
                    ((DataPipelineReplicator)head).addDestination(dest);
                }
                else {
                    DataPipelineReplicator repl = new DataPipelineReplicator();
                    repl.addDestination(head);
                    repl.addDestination(dest);
                    head = repl;
                }
            }
        }
        
        public DataPipeline build() {
            DataPipeline pipeline = new DataPipeline(readStart, readSize);
            pipeline.setSinks(sinks);
            pipeline.setStart(head);
            return pipeline;
        }
    }
}
