package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.debug.dtsl.trace.DSTREAMFamilyTraceHelper;
import com.belbelio.debug.dtsl.trace.StreamingTraceMode;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDIException;
import com.belbelio.util.Units;

/**
 * DSTREAMSTStreamingTraceCaptureBase is the class that implements a live streaming trace capture
 * to the DSTREAM sink device then on to the local file system.
 */
public class DSTREAMSTStreamingTraceCaptureBase extends RDDIStreamingTraceCapture
{
    private static final Log s_Log = LogFactory.getLog(DSTREAMSTStreamingTraceCaptureBase.class);

    // DSTREAM ST specific configuration items.
    private static final String CFG_STOP_AFTER_TRIGGER      = "STOP_AFTER_TRIGGER";      // Whether trace capture should stop after the trigger
    /**
     * The value is a block count, not bytes. See commitRuntimeConfig.
     */
    private static final String CFG_TRIGGER_RUN_LENGTH      = "TRIGGER_RUN_LENGTH";      // How much trace to collect after trigger for stored trace
                                                                                         // capture only

    /** Name of the streaming trace capture RDDI sink. */
    static final String SINK_NAME = "dstream_streaming_trace";

    // Fixed capture constants.
    private static final int ST_BLOCK_SIZE = 16;

    /**
     * The reported trigger position wraps at this size, and setPostTriggerCaptureSize rejects
     * post-trigger sizes that reach it.
     */
    private static final long ST_POST_TRIG_CAPTURE_SIZE_LIM = Units.ByteUnit.GB.toBase(32);

    // Port width of the CoreSight trace capture, or -1 for invalid.
    private int m_PortWidth = -1;

    /** Streaming trace type */
    private final StreamingTraceMode traceMode;

    // Where to stop the capture, as number of bytes, multiple of block size.  Only applicable to stored trace.
    private long maxCaptureSize;
    /**
     * -1 means no stop after trigger. Otherwise it is a percentage of maxCaptureSize, always below
     * 100.
     */
    private int postTriggerCaptureSize = -1;

    /**
     * Constructor.
     *
     * @param config Instance configuration object
     * @param name Name used to identify this capture class
     * @param traceMode - DSTREAM stored trace or streaming trace.
     */
    public DSTREAMSTStreamingTraceCaptureBase(IConfiguration config, String name, StreamingTraceMode traceMode) throws DTSLException
    {
        super(config, name, SINK_NAME);
        this.traceMode = traceMode;
    }

    //-------------------------------------------------------------
    // RDDIStreamingTraceCapture overrides

    /**
     * This is called when trace has been stopped.
     * It flushes the started trace devices.
     *
     */
    @Override
    protected void flushTrace() throws DTSLException {
        // Flushes every trace device the component manager reports as started, not only this
        // sink's.
        DSTREAMFamilyTraceHelper.flushTrace( m_ComponentManager.getStartedTraceDevices(), this);
    }

    /**
     * Collect the port width of the attached target CoreSight trace port. Will be used to adjust details of
     * formatter frame trace flush events.
     *
     * @param portWidth Number of bits in the trace port, 4 bit increments
     */
    public void setPortWidth(int portWidth)
       {
        m_PortWidth = portWidth;
       }


    /**
     * Configure the capture to the correct mode of operation.
     *
     * @throws DTSLException
     */
    @Override
    protected void commitStaticConfig() throws DTSLException
               {
        // Mode is set before the port width. A mode failure is only logged, while a missing port
        // width throws.
        setStreamingTraceMode(traceMode);

        // Set the port width
        if (m_PortWidth == -1)
            throw new DTSLException(Messages.PORT_WIDTH_NOT_SET);
        setConfigItem("PORT_WIDTH", Integer.toString(m_PortWidth));
       }

    /**
     * Write to the dynamic configuration options that can be changed at runtime. (i.e. Things that aren't needed
     * at construction time and only used when starting up the capture).
     *
     * @throws DTSLException
     */
    @Override
    protected synchronized void commitRuntimeConfig() throws DTSLException
          {
        if (postTriggerCaptureSize == -1)
        {
            // Set to defaults, no stop on trigger and a trigger run length of 0
            setConfigItem(CFG_STOP_AFTER_TRIGGER, "False");
            setConfigItem(CFG_TRIGGER_RUN_LENGTH, Long.toString(0L));
        }
        else
           {
            // Work out the trigger run length from the percentage.
            setConfigItem(CFG_STOP_AFTER_TRIGGER, "True");

            // Run length is set in actual number of blocks, not number of bytes.
            long actualCaptureSize = (maxCaptureSize / ST_BLOCK_SIZE);
            // Multiply before dividing, to keep precision. Example: 1073741824 bytes / 16 =
            // 67108864 blocks, and 25% of that is 16777216.
            long triggerRunLength = actualCaptureSize * postTriggerCaptureSize / 100;

            // The sink value must fit in an int, so large sizes with high percentages are refused
            // here.
            if ((triggerRunLength < 0) || (triggerRunLength > Integer.MAX_VALUE))
                throw new IllegalArgumentException("Invalid TRLR value: 0x" + Long.toHexString(triggerRunLength));

            setConfigItem(CFG_TRIGGER_RUN_LENGTH, Long.toString(triggerRunLength));
        }

        // Cleared only after every item is written, so an exception leaves the config dirty.
        setConfigDirty(false);
    }

    /**
     * Set the mode of the streaming trace capture.
     *
     * @param traceMode Trace mode (stored or streaming)
     * @throws DTSLException
     */
    protected void setStreamingTraceMode(StreamingTraceMode traceMode) throws DTSLException
    {
        try
        {
            // Failure here is logged rather than thrown, so configuration goes on with whatever
            // mode the sink holds.
            m_StreamingTrace.setConfigItem(m_SinkIndex, "STREAMING_TRACE_MODE", traceMode.getValue());
        }
        catch (RDDIException exc)
        {
            // Failure is only logged.
            s_Log.warn(new DTSLException(Messages.ERRORS_OCCURRED_WHILST_SETTING_TRACE_MODE, NativeLayer.wrapRDDIException(exc)));
        }
    }

    //-------------------------------------------------------------
    // RDDIStreamingTraceCapture overrides

    /**
     * The trigger position reported by DSTREAM ST wraps at the post trigger capture size limit, so the number of
     * times it has wrapped is taken into account to calculate the trigger position.
     *
     * @param bfUpdate Buffer fill update notification.
     */
    @Override
    protected void handleBufferFillUpdate(IStreamingTraceListener.BufferFillUpdate bfUpdate)
    {
        // Handle the trigger position.
        if (bfUpdate.triggered)
        {
            long bytesCaptured = getCaptureSize();
            // Integer division counts whole wraps. Example: 2.5 × the limit captured gives 2
            // wraps, so the trigger is at 2 × limit + the reported position.
            int numTPCROverflows = (int)(bytesCaptured / ST_POST_TRIG_CAPTURE_SIZE_LIM);
            setTriggerPosition(numTPCROverflows * ST_POST_TRIG_CAPTURE_SIZE_LIM + bfUpdate.triggerPosition);
        }
    }

    //-------------------------------------------------------------

    /**
     * Set the desired buffer capacity. If more data is requested than the stored trace buffer provides, only the
     * latest (maxSize) worth of data will be kept.
     *
     * @param maxSize Number of bytes of trace data to record.
     */
    @Override
    public long setMaxCaptureSize(long maxSize) throws DTSLException
    {
        // Only stored. It takes effect through setPostTriggerCaptureSize checks and the next
        // commitRuntimeConfig.
        maxCaptureSize = maxSize;
        return maxCaptureSize;
    }

    /**
     * @return Rate configured by {@link #setPostTriggerCaptureSize}.
     */
    @Override
    public synchronized int getPostTriggerCaptureSize()
    {
        return postTriggerCaptureSize;
    }

    /**
     * Set the percentage of the maximum capture size to collect after the trigger.
     * This is worked out manually to give the number of blocks to be captured.
     * Only applicable to stored trace.
     *
     * @param sz Percentage of the capture size to collect after the trigger
     */
    @Override
    public synchronized void setPostTriggerCaptureSize(int sz)
    {
        // -1 passes the checks below and selects no stop after trigger.
        if (sz >= 100)
            throw new IndexOutOfBoundsException();

        // Uses the current maxCaptureSize, so the max size should be set before the percentage.
        if (maxCaptureSize * sz / 100 >= ST_POST_TRIG_CAPTURE_SIZE_LIM)
           {
            throw new IllegalArgumentException(Messages.DSTREAM_ST_POST_TRIGGER_CAPTURE_SIZE_LIM.getLocalisedValue());
           }

        postTriggerCaptureSize = sz;
        // Marks the config dirty so that commitRuntimeConfig rewrites the trigger items.
        setConfigDirty(true);
    }


    /**
     * Describe what the mechanism used to return data is.
     *
     * @return true if the trace capture is being routing over TPIU or ETS
     */
       @Override
       public boolean captureIsViaTpiuOrEts()
       {
        // Always true for this capture.
        return true;
       }
}
