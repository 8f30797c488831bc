/*
 * Streams a stored byte range from a sink's buffer to the registered listeners.
 * streamTraceFromStore prepares per-stream output buffers, marks the capture as starting, attaches
 * the sink and requests the range, then runs the capture and detaches the sink. Progress comes
 * from the sink's buffer-fill callbacks rather than the base class timer, so timer reporting is
 * turned off and each fill update becomes a progress event measured against the fixed buffer size.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDIException;

/**
 * Implements streaming trace from a local store using requestStreamBytes().
 */
public class SinkBufferStreamingTraceCapture extends RDDIStreamingTraceCapture {

    private static final Log s_Log = LogFactory.getLog(SinkBufferStreamingTraceCapture.class);

    /**
     * Sent as the total size in every progress event, so a host can show bytes written as a
     * fraction of the whole buffer.
     */
    private final long bufferSize;

    public SinkBufferStreamingTraceCapture(IConfiguration config, String deviceName, String sinkName, long bufferSize)
            throws DTSLException {

        super(config, deviceName, sinkName);
        this.bufferSize = bufferSize;
    }

    @Override
    protected boolean isReportingStreamingProgress() {
        return false;
    }

    @Override
    protected void handleBufferFillUpdate(IStreamingTraceListener.BufferFillUpdate bfUpdate) {
        // The trigger position is stored first so getTriggerPosition reports the value from the
        // latest fill update.
        setTriggerPosition(bfUpdate.triggerPosition);

        ITraceBufferStatusEvent event = new TraceProgressStatusEvent(bfUpdate.bytesWritten, bufferSize, 1,
                bfUpdate.wrapped, bfUpdate.full, bfUpdate.triggered);
        notifyOfProgressEvent(event);
    }

    /* see IStreamingTraceCapture */
    @Override
    public void streamTraceFromStore(long startByte, long numBytes) throws DTSLException {
        // The output buffers and pipeline must exist before the request, because data arrives
        // through callbacks once the stream is requested.
        prepareOutputBuffersForListeners();

        setState(State.STARTING);

        requestSinkStreamFromBuffer(startByte, numBytes);

        doCapture();

        detachSink();
    }

    /**
     * Attach and configure the sink, then request data from it. Trace data is
     * received following this request via callbacks
     */
    private void requestSinkStreamFromBuffer(long startByte, long numBytes) throws DTSLException {

        try {
            m_StreamingTrace.attach(m_SinkIndex);
        } catch (RDDIException e) {
            throw new DTSLException(Messages.STREAMING_TRACE_ATTACH_FAILED.format(getFullSinkName()),
                    NativeLayer.wrapRDDIException(e));
        }

        // If either step fails, the sink is detached so it is not left attached. A failed detach
        // is only logged, so the caller still sees the original error.
        try {
            allocateAndSubmitBuffers();
            m_StreamingTrace.requestStreamBytes(m_SinkIndex, startByte, numBytes);
        } catch (RDDIException e) {
            // clean-up the attach
            try {
                m_StreamingTrace.detach(m_SinkIndex);
            } catch (RDDIException e2) {
                s_Log.error(NativeLayer.wrapRDDIException(e2));
            }

            throw new DTSLException(Messages.STREAM_TRACE_FROM_SINK_BUFFER_FAILED.format(getFullSinkName()),
                    NativeLayer.wrapRDDIException(e));
        }
    }

}
