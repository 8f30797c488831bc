/*
 * Live-stored capture fed by a parallel-trace streaming component. The two-argument constructor
 * creates that component under the given name plus "_streaming", and makeDataPipeline supplies the
 * store pipeline used to read the captured data.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

import java.nio.ByteBuffer;
import java.util.Map;

public class DSTREAMPTLiveStoredStreamingTraceCapture extends DSTREAMSTLiveStoredStreamingTraceCaptureBase {
    
    public DSTREAMPTLiveStoredStreamingTraceCapture(IConfiguration configuration, DSTREAMPTStreamingTraceCapture streamingTrace, String name) throws DTSLException {
        super(configuration, streamingTrace, name);
    }

    public DSTREAMPTLiveStoredStreamingTraceCapture(IConfiguration configuration, String name) throws DTSLException {
        this(configuration, new DSTREAMPTStreamingTraceCapture(configuration, name + "_streaming"), name);
    }

    
    /**
     * Passes the current capture size and the requested position and size window to the same
     * factory call the streaming variant uses, with the same 2048 final argument.
     */
    @Override
    protected DataPipeline makeDataPipeline(Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException {
        return PipelineFactory.makeDSTREAMSTAuxProbeStorePipeline(getCaptureSize(), sources, position, size, 2048);
    }
    
}
