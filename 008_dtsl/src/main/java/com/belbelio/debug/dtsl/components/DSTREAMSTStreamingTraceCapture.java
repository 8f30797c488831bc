package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.trace.StreamingTraceMode;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * DSTREAMSTStreamingTraceCapture is the class that implements a DSTREAM ST streaming trace capture
 * to the DSTREAM sink device to the local file system.
 */
public class DSTREAMSTStreamingTraceCapture extends DSTREAMSTStreamingTraceCaptureBase
{
    /**
     * Constructor.
     *
     * @param config Instance configuration object
     * @param name Name used to identify this capture class
     */
    public DSTREAMSTStreamingTraceCapture(IConfiguration config, String name) throws DTSLException
    {
        // Fixes the mode to DSTREAM2_STREAMING. commitStaticConfig sends it to the sink before the
        // port width.
        super(config, name, StreamingTraceMode.DSTREAM2_STREAMING);
    }

    /**
     * Creates a pipeline for processing the data into individual source buffers. The specific form of pipeline will
     * depend on the capture class configuration.
     *
     * @param streamBuffers Map of the streams buffers that will be the data collector for the pipeline.
     * @return The new pipeline.
     * @throws DTSLException
     */
    @Override
    protected DataPipeline makeStreamingDataPipeline(Map<Integer, ByteBuffer> streamBuffers) throws DTSLException
    {
        // Passes -1 for both the capture size and the buffer size, and 0 for the offset. The
        // stored capture passes getCaptureSize() and the requested region.
        return PipelineFactory.makeDSTREAMSTCoreSightPipeline(-1L, streamBuffers, 0, -1L);
    }

}
