package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * DSTREAMSTStoredTraceCapture subclasses {@link DSTREAMSTLiveStoredStreamingTraceCaptureBase} to implement a
 * DSTREAM ST stored trace capture.
 */
public class DSTREAMSTStoredTraceCapture extends DSTREAMSTLiveStoredStreamingTraceCaptureBase
{
    /**
     * Constructor.
     *
     * @param config Instance configuration object
     * @param streamingTrace Streaming trace capture to read the trace data from
     * @param name Name given to the live/stored trace capture
     */
    public DSTREAMSTStoredTraceCapture(IConfiguration config, DSTREAMSTStreamingTraceCapture streamingTrace,
                                       String name) throws DTSLException
    {
        // The streaming capture is used both as the data source and as the DSTREAM ST base for
        // port width and size.
        super(config, streamingTrace, name);
    }

    /**
     * Constructor creating its own DSTREAM ST streaming trace capture object.
     *
     * @param config Instance configuration object
     * @param name Name given to the live/stored trace capture
     */
    public DSTREAMSTStoredTraceCapture(IConfiguration config, String name) throws DTSLException
    {
        // The streaming capture created here is named after this capture with "_streaming"
        // appended.
        this(config, new DSTREAMSTStreamingTraceCapture(config, name + "_streaming"), name);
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
            throws DTSLException {
        // Uses the live capture size and the requested region. The streaming class builds the same
        // kind of pipeline with -1 sizes instead.
        return PipelineFactory.makeDSTREAMSTCoreSightPipeline(getCaptureSize(), streamBuffers, bufferOffset, bufferSize);
    }

}
