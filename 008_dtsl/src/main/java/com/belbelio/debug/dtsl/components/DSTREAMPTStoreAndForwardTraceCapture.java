/*
 * Store-and-forward capture over a parallel-trace sink buffer, with fixed store, cache and
 * source-map sizes passed to the base class. The two-argument constructor builds its own sink
 * sized to the whole store. STORE_SIZE is public and the other constants are package-visible, and
 * the HSSTP variant reuses the source-map default from here.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.util.Units;

public class DSTREAMPTStoreAndForwardTraceCapture extends DSTREAMSTAuxProbeStoreAndForwardTraceCapture {

    public static final long STORE_SIZE = 8589872640L;// 8GB
    static final long CACHE_FILE_SIZE = 58039680L; // 55MB
    static final int CACHE_BLOCK_SIZE = 156864; // 153KB

    /**
     * 64 MB converted to bytes through the units helper; the HSSTP store-and-forward class takes
     * its default from this field.
     */
    static final long SOURCE_MAP_DEFAULT_BUFFER_SIZE = Units.ByteUnit.MB.toBase(64L);
    static final int SOURCE_MAP_BUFFER_SIZE_DIVISOR = 64;
    private final DSTREAMPTSinkBufferStreamingTraceCapture dstreamStreamingTrace;

    public DSTREAMPTStoreAndForwardTraceCapture(IConfiguration configuration,
            DSTREAMPTSinkBufferStreamingTraceCapture streamingTrace,
            String name) throws DTSLException {
        super(configuration, streamingTrace, name, STORE_SIZE, CACHE_FILE_SIZE, CACHE_BLOCK_SIZE, SOURCE_MAP_DEFAULT_BUFFER_SIZE, SOURCE_MAP_BUFFER_SIZE_DIVISOR);
        this.dstreamStreamingTrace = streamingTrace;
    }

    public DSTREAMPTStoreAndForwardTraceCapture(IConfiguration configuration, String name) throws DTSLException {
        this(configuration, new DSTREAMPTSinkBufferStreamingTraceCapture(configuration, name + "_sink_buffer_streaming", STORE_SIZE), name);
    }

    /**
     * Call this before the sink commits its static configuration, otherwise that commit throws
     * because the width is still -1.
     */
    public void setPortWidth(int width) {
        dstreamStreamingTrace.setPortWidth(width);
    }

}
