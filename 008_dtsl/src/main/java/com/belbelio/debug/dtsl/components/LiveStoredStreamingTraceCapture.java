/*
 * Keeps stored streaming trace in a circular cache that holds at most m_MaxCaptureSize bytes. The
 * base class gets its status listener and its set of live listeners from the two overridden hooks.
 * Status events are forwarded as messages and as a freshly computed stored-trace status. Once the
 * cache has wrapped, both reads and the trigger position are mapped from offsets in the retained
 * capture to positions in the cache.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.MiscUtils;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.util.TupleList;

import java.util.Collection;
import java.util.Collections;

public class LiveStoredStreamingTraceCapture extends StoredStreamingTraceCapture
{
    public LiveStoredStreamingTraceCapture(IConfiguration configuration, IStreamingTraceCapture streamingTrace, String name, long maxCaptureSize, int maxCaptureSizeAlignment, long cacheFileSize, int cacheBlockSize) throws DTSLException
    {
        super(configuration, streamingTrace, name, maxCaptureSize, maxCaptureSizeAlignment, cacheFileSize, cacheBlockSize);
    }

    public LiveStoredStreamingTraceCapture(IConfiguration configuration, IStreamingTraceCapture streamingTrace, String name) throws DTSLException
    {
        super(configuration, streamingTrace, name);
    }

    /**
     * Forwards only message and status-change events, and ignores start, stop and clear events. A
     * status change is reported with the current storedTraceStatus() rather than with the incoming
     * event.
     */
    private class StatusListener implements ITraceListener
    {

        @Override
        public void traceStarted(ITraceCapture source)
        {
        }

        @Override
        public void traceStopped(ITraceCapture source, StopReason reason, long data)
        {
        }

        @Override
        public void traceBufferCleared(ITraceCapture source)
        {
        }

        @Override
        public void message(ITraceCapture source, MessageLevel level, String message)
        {
            notifyMessage(level, message);
        }

        @Override
        public void statusChange(ITraceBufferStatusEvent event)
        {
            notifyStatusChange(storedTraceStatus());
        }

    }

    @Override
    protected ITraceListener getStatusListener()
    {
        return statusListener;
    }

    @Override
    protected TupleList<IStreamingTraceListener, Collection<Integer>> getLiveStreamingListeners()
    {
        TupleList<IStreamingTraceListener, Collection<Integer>> listeners = new TupleList<>();
        // The cache listener is the only live listener, paired with a one-element collection
        // holding -1.
        listeners.add(m_CacheListener, Collections.singleton(-1));

        return listeners;
    }

    @Override
    protected void readTraceData(DataPipeline pipeline) throws DTSLException
    {
        // After wrapping, read offset 0 maps to the current write position, which is where the
        // oldest retained byte sits.
        if (hasWrapped()) {
            long readPos = getWritePos() + pipeline.getReadStart();

            if (readPos < m_MaxCaptureSize) {
                // read from the end first
                long bytesBeforeWrap = Math.min(m_MaxCaptureSize - readPos, pipeline.getReadSize());
                long bytesAfterWrap = pipeline.getReadSize() - bytesBeforeWrap;

                if (bytesBeforeWrap > 0) {
                    m_TraceCache.readFromCache(readPos, bytesBeforeWrap, pipeline);
                }

                if (bytesAfterWrap > 0) {
                    m_TraceCache.readFromCache(0, bytesAfterWrap, pipeline);
                }
            } else {
                // read from the beginning
                readPos %= m_MaxCaptureSize;

                // The start lies past the end of the cache, so readPos was reduced modulo the
                // maximum. For example, 800 + 300 = 1100 becomes 100, and the read is one
                // contiguous block.
                m_TraceCache.readFromCache(readPos, pipeline.getReadSize(), pipeline);
            }
        } else {
            // Before the cache wraps, cache offsets equal capture offsets.
            m_TraceCache.readFromCache(pipeline.getReadStart(), pipeline.getReadSize(), pipeline);
        }
    }

    @Override
    public long getTriggerPosition() throws DTSLException
    {
        // The captured size is rounded up to the cache block size before it is compared with the
        // maximum. If it fits, the recorded trigger position is returned unchanged.
        long bytesCaptured = m_StreamingTrace.getCaptureSize();
        bytesCaptured = MiscUtils.roundUpToBlock(bytesCaptured, m_CacheBlockSize);

        long recordedTP = m_StreamingTrace.getTriggerPosition();

        if (bytesCaptured <= getMaxCaptureSize())
            return recordedTP;
        else {
            // The trigger lies in data that has already been overwritten, so -1 is returned.
            if (bytesCaptured - recordedTP > getMaxCaptureSize()) {
                return -1;
            }

            // Example: maximum 1000, 1200 bytes captured and the trigger at 500; 1200 - 500 = 700
            // fits, so the result is 500 - 200 = 300.
            return recordedTP - (bytesCaptured - getMaxCaptureSize());
        }
    }

    /**
     * One instance is created per capture, and getStatusListener returns that same object on every
     * call.
     */
    private final ITraceListener statusListener = new StatusListener();
}
