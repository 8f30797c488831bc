package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 * Base class for {@link DSTREAMSTStoredTraceCapture}, providing functionality common to live and stored
 * trace capture for DSTREAM ST capture paths.
 */
public class DSTREAMSTLiveStoredStreamingTraceCaptureBase extends LiveStoredStreamingTraceCapture
{
    /**
     * The same object given to super, kept with its DSTREAM ST type for port width and size
     * forwarding.
     */
    private final DSTREAMSTStreamingTraceCaptureBase m_DSTREAMStreamingTrace;

    private final static long    DEFAULT_MAX_CAPTURE_SIZE = 4328521728L;
    private final static long    CACHE_FILE_SIZE = 33816576L;
    private final static int     CACHE_BLOCK_SIZE = 132096;

    /**
     * Constructor.
     *
     * @param config Instance configuration object
     * @param streamingTrace Streaming trace sink implementation to read the trace data from.
     * @param name Name given to the live/stored trace capture
     * @throws DTSLException
     */
    public DSTREAMSTLiveStoredStreamingTraceCaptureBase(IConfiguration config,
                                                 DSTREAMSTStreamingTraceCaptureBase streamingTrace,
                                                 String name) throws DTSLException
    {
        // The constants above become the default maximum capture size, cache file size and cache
        // block size of the base class.
        super(config, streamingTrace, name, DEFAULT_MAX_CAPTURE_SIZE, 2064, CACHE_FILE_SIZE, CACHE_BLOCK_SIZE);
        m_DSTREAMStreamingTrace = streamingTrace;
    }

    /**
     * Collects the port width of the attached target CoreSight trace port. Will be used to adjust details of
     * formatter frame trace flush events.
     *
     * @param portWidth Number of bits in the trace port, 4 bit increments
     */
    public void setPortWidth(int portWidth)
    {
        // Stored only on the streaming capture. commitStaticConfig there refuses to start while it
        // is unset.
        m_DSTREAMStreamingTrace.setPortWidth(portWidth);
    }

    /**
     * Set the desired buffer capacity. If more data is requested than the stored trace buffer provides, only the
     * latest (maxSize) worth of data will be kept.
     *
     * @param maxSize Number of bytes of trace data to record.
     */
    @Override
    public long setMaxCaptureSize(long maxSize) throws DTSLException
    {
        // Set size locally
        maxSize = super.setMaxCaptureSize(maxSize);
        // Set same size on streaming trace capture object
        m_DSTREAMStreamingTrace.setMaxCaptureSize(maxSize);
        return maxSize;
    }
}
