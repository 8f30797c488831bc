/*
 * Builds a store-and-forward capture on top of an HSSTP sink buffer streaming capture, passing
 * fixed store, cache-file, cache-block and source-map sizes to the base class. The two-argument
 * constructor creates its own sink sized to the whole store, and isProbeLinkUp forwards to that
 * sink.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

public class DSTREAMHTStoreAndForwardTraceCapture extends DSTREAMSTAuxProbeStoreAndForwardTraceCapture {

    /**
     * The store is an exact multiple of the block size: 8589872640 / 156864 = 54760 blocks, and
     * the cache file holds 58039680 / 156864 = 370 blocks.
     */
    private static final long STORE_SIZE = 8589872640L;// 8GB
    private static final long CACHE_FILE_SIZE = 58039680L; // 55MB
    private static final int CACHE_BLOCK_SIZE = 156864; // 153KB

    private static final long SOURCE_MAP_DEFAULT_BUFFER_SIZE = DSTREAMPTStoreAndForwardTraceCapture.SOURCE_MAP_DEFAULT_BUFFER_SIZE;
    private static final int SOURCE_MAP_BUFFER_SIZE_DIVISOR = 64;
    private final DSTREAMHTSinkBufferStreamingTraceCapture streamingTrace;

    public DSTREAMHTStoreAndForwardTraceCapture(IConfiguration configuration,
            DSTREAMHTSinkBufferStreamingTraceCapture streamingTrace,
            String name) throws DTSLException {
        super(configuration, streamingTrace, name, STORE_SIZE, CACHE_FILE_SIZE, CACHE_BLOCK_SIZE, SOURCE_MAP_DEFAULT_BUFFER_SIZE, SOURCE_MAP_BUFFER_SIZE_DIVISOR);
        this.streamingTrace = streamingTrace;
    }

    public DSTREAMHTStoreAndForwardTraceCapture(IConfiguration configuration, String name) throws DTSLException {
        this(configuration, new DSTREAMHTSinkBufferStreamingTraceCapture(configuration, name + "_sink_buffer_streaming", STORE_SIZE), name);
    }

    /**
     * Returns true only when the sink's status word has both bit 28 and bit 29 set; failed or
     * short status transactions surface as DTSLException.
     */
    public boolean isProbeLinkUp() throws DTSLException {
        return streamingTrace.isProbeLinkUp();
    }

}
