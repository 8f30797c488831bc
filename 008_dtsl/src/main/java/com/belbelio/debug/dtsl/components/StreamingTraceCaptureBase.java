package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ISourceReader;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * Base class for trace capture devices that return streamed trace data in
 * packetized form.
 * <p>
 * These devices return data to the client using a callback instead of via the
 * {@link IContinuousTraceCapture#getSourceData} method in polling loop.
 * </p>
 */
public class StreamingTraceCaptureBase extends TraceCaptureBase implements IStreamingTraceCapture {

    private static final Log s_Log = LogFactory.getLog(StreamingTraceCaptureBase.class);

    /**
     * Maps a stream ID to its listeners. Access is guarded by locking this map. A stream is
     * removed when its last listener goes, so the key set is exactly the streams that need output
     * buffers.
     */
    private final Map<Integer, Set<IStreamingTraceListener>> m_StreamListeners = new HashMap<Integer, Set<IStreamingTraceListener>>();

    /**
     * The size of each per-stream buffer filled by the pipeline and passed to
     * notifyListeners (which is invoked in processDataBuffer)
     */
    private final int STREAM_BUFFER_SIZE = 1024 * 1024;

    private DataPipeline m_DataPipeline;

    private Map<Integer, ByteBuffer> m_StreamBuffers;

    private Timer m_StatusTimer;

    private int m_StatusInterval = 250;

    private long m_BytesCaptured;

    /**
     * -1 means no trigger has been seen; getCurrentStatus reports triggered only when this is not
     * -1.
     */
    private long m_TriggerPosition = -1;

    public StreamingTraceCaptureBase(IConfiguration config, String deviceName) {
        super(config, deviceName);
    }

    /* see IStreamingTraceCapture */
    @Override
    public void addStreamingTraceListener(IStreamingTraceListener listener) {

        // Listeners registered without stream IDs receive stream 0.
        addStreamingTraceListener(listener, Collections.singleton(0));
    }

    /* see IStreamingTraceCapture */
    @Override
    public void addStreamingTraceListener(IStreamingTraceListener listener, Collection<Integer> streamIDs) {

        synchronized (m_StreamListeners) {

            for (int streamID : streamIDs) {
                // A listener added twice for the same stream is held once, because the value is a
                // set.
                m_StreamListeners.computeIfAbsent(streamID, (k) -> new HashSet<>());
                m_StreamListeners.get(streamID).add(listener);
            }
        }
    }

    /* see IStreamingTraceCapture */
    @Override
    public void removeStreamingTraceListener(IStreamingTraceListener listener) {

        synchronized (m_StreamListeners) {

            // Keys are collected and removed after the loop, because removing from the map while
            // iterating its entry set would throw ConcurrentModificationException.
            Set<Integer> emptyEntries = new HashSet<>();

            for (Map.Entry<Integer, Set<IStreamingTraceListener>> e : m_StreamListeners.entrySet()) {
                e.getValue().remove(listener);

                if (e.getValue().isEmpty()) {
                    emptyEntries.add(e.getKey());
                }
            }

            // Remove the streams that no longer have any listeners
            for (int i : emptyEntries) {
                m_StreamListeners.remove(i);
            }
        }
    }

    /**
     * Notify the streaming listeners of trace data (on a particular stream).
     *
     * This method will be called from subclass code, e.g. from a callback. It
     * is thread-safe to call this method.
     *
     * @param streamID
     *            Stream ID of the associated trace data.
     * @param traceBuf
     *            The buffer containing the trace data.
     */
    public void notifyListeners(int streamID, ByteBuffer traceBuf) {

        // Notify the listeners

        for (IStreamingTraceListener i : getStreamListeners(streamID)) {
            // Each listener gets its own read-only view, so one listener moving position or limit
            // does not affect the next. The bytes are shared, not copied.
            ByteBuffer roCopy = traceBuf.asReadOnlyBuffer();

            try {
                i.traceData(this, streamID, roCopy);
            } catch (Exception e) {
                // A listener threw an exception
                // Don't propagate this exception. A listener exception should
                // not affect the other listener.
                // Just log it.
                s_Log.warn(Messages.STREAMING_TRACE_NOTIFY_FAILED.format(e.getMessage()), e);
            }
        }
    }

    /**
     * Notify all listeners of the provided message.
     *
     * @param message
     *            Message to send.
     */
    public void notifyAllListeners(IStreamingTraceListener.StreamingTraceMessage message) {

        // Unlike notifyListeners, an exception from one listener here propagates and skips the
        // remaining listeners.
        for (IStreamingTraceListener i : getAllListeners()) {
            i.message(this, message);
        }
    }

    /**
     * Notify all listeners that we have completed a trigger run-length capture
     */
    public void notifyAllListenersTriggerRunLengthDone() throws DTSLException {

        for (IStreamingTraceListener i : getAllListeners()) {
            i.triggerRunLengthDone();
        }
    }

    private Set<IStreamingTraceListener> getStreamListeners(int streamID) {

        synchronized (m_StreamListeners) {

            if (!m_StreamListeners.containsKey(streamID)) {

                // Data for a stream with no listeners is dropped.
                return Collections.emptySet();
            }

            Set<IStreamingTraceListener> listeners = m_StreamListeners.get(streamID);

            // A copy is returned so callers iterate outside the lock, and listeners may add or
            // remove themselves during a callback.
            return new HashSet<>(listeners);
        }
    }

    private Set<IStreamingTraceListener> getAllListeners() {

        synchronized (m_StreamListeners) {

            // A listener registered on several streams appears once.
            return m_StreamListeners.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        }
    }

    /**
     * Process a buffer of data. Will package up the data correctly and pass to
     * the listeners.
     *
     * @param buf
     *            The buffer containing the data.
     */
    protected synchronized void processDataBuffer(ByteBuffer buf) {

        // Input is pushed in chunks of at most STREAM_BUFFER_SIZE, matching the capacity of each
        // per-stream buffer. For example, 2.5 MiB of input gives pushes of 1 MiB, 1 MiB and 0.5
        // MiB, with listeners notified after each push.
        final byte chunk[] = new byte[STREAM_BUFFER_SIZE];

        while (buf.remaining() > 0) {
            final int bytesThisChunk = Math.min(buf.remaining(), STREAM_BUFFER_SIZE);
            buf.get(chunk, 0, bytesThisChunk);

            m_DataPipeline.push(chunk, 0, bytesThisChunk);
            // Flushing after every push makes the output for this chunk present in the stream
            // buffers before they are handed out and cleared.
            m_DataPipeline.flush();

            // Counts raw input bytes, not per-stream output bytes.
            m_BytesCaptured += bytesThisChunk;

            // Every stream with a buffer is notified after every chunk, even when it received no
            // data, in which case the view has no remaining bytes.
            for (Map.Entry<Integer, ByteBuffer> sb : m_StreamBuffers.entrySet()) {
                int streamID = sb.getKey();

                ByteBuffer streamBuffer = sb.getValue();
                // Flip exposes the bytes the pipeline wrote. The buffer is cleared straight after
                // notification and refilled by the next chunk, so a listener must consume the data
                // inside traceData.
                streamBuffer.flip();

                notifyListeners(streamID, streamBuffer);

                streamBuffer.clear();
            }
        }
    }

    @Override
    public synchronized void clearTrace() throws DTSLException {
        // Counters cannot be reset while a capture is active.
        checkNotActive();

        m_BytesCaptured = 0;
        m_TriggerPosition = -1;
    }

    /**
     * Set the trigger position within the trace buffer
     */
    protected synchronized void setTriggerPosition(long triggerPosition) {
        m_TriggerPosition = triggerPosition;
    }

    @Override
    protected synchronized void preStart() throws DTSLException {
        super.preStart();

        // Buffers cover only the streams that have listeners at this point. A listener added later
        // for a new stream ID receives nothing until buffers are prepared again.
        prepareOutputBuffersForListeners();

        // The timer runs only when this class reports progress, the interval is positive and trace
        // listeners exist. With the default 250 ms, the first report comes 250 ms after start,
        // then every 250 ms.
        if (isReportingStreamingProgress() && m_StatusInterval > 0 && !getTraceListeners().isEmpty()) {
            m_StatusTimer = new Timer("Status timer " + getName());
            m_StatusTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    reportProgress();
                }
            }, m_StatusInterval, m_StatusInterval);
        }

        // Both this method and getCurrentStatus are synchronized, so a timer tick cannot read the
        // counters before this reset completes.
        m_BytesCaptured = 0;
        m_TriggerPosition = -1;
    }

    protected void prepareOutputBuffersForListeners() throws DTSLException {

        synchronized (m_StreamListeners) {

            // Create an output buffer for each stream that has a listener
            m_StreamBuffers = new HashMap<>();
            for (int streamID : m_StreamListeners.keySet()) {
                m_StreamBuffers.put(streamID, ByteBuffer.allocate(STREAM_BUFFER_SIZE));
            }

            // The pipeline writes into the same map of buffers that processDataBuffer flips and
            // clears.
            m_DataPipeline = makeStreamingDataPipeline(m_StreamBuffers);
        }
    }

    @Override
    protected void postStop() throws DTSLException {
        super.postStop();

        // A cancelled java.util.Timer cannot be rescheduled, so the field is cleared and the next
        // preStart creates a new one.
        if (m_StatusTimer != null) {
            m_StatusTimer.cancel();
            m_StatusTimer = null;
        }
    }

    /**
     * Whether this class should create a timer and periodically send
     * TraceProgressStatusEvents while the trace is being received.
     *
     * By default, this method returns true. For cases where the
     * IStreamingTraceListener methods will report the progress this routine can
     * be overridden to return false.
     */
    protected boolean isReportingStreamingProgress() {
        return true;
    }

    @Override
    public void setStatusReportInterval(int interval) {
        // The interval goes to the local timer only when this class reports progress. Otherwise
        // the superclass handles it.
        if (isReportingStreamingProgress()) {
            // This timer is being used for reporting trace capture progress
            m_StatusInterval = interval;
        } else {
            // The default implementation can be used to send progress events.
            super.setStatusReportInterval(interval);
        }
    }

    private void reportProgress() {
        notifyOfProgressEvent(getCurrentStatus());
    }

    private synchronized ITraceBufferStatusEvent getCurrentStatus() {
        // The total is 0 because a stream has no fixed buffer size.
        return new TraceProgressStatusEvent(m_BytesCaptured, 0, 1,
                // numWrites
                false, // wrapped = unknown, could be true
                false, // full = definitely not
                m_TriggerPosition != -1 // triggered = true if the trigger
                                        // position is valid
        );
    }

    protected DataPipeline makeStreamingDataPipeline(Map<Integer, ByteBuffer> streamBuffers) throws DTSLException {
        return PipelineFactory.makeRawPipeline(-1, 1, // sourceIDs,
                                                      // align,
                streamBuffers, 0, -1 // start position, end position
        );
    }

    /**
     * getCaptureSize implementation
     */
    @Override
    public synchronized long getCaptureSize() {
        /*
         * Note, this method is often called within processDataBuffer when it is
         * active so must be synchronized.
         */
        return m_BytesCaptured;
    }

    /**
     * getNewCaptureSize implementation
     */
    @Override
    public synchronized long getNewCaptureSize() throws DTSLException {
        // No distinction is kept between new and total data; both are the bytes captured so far.
        return getCaptureSize();
    }

    /**
     * getMaxCaptureSize implementation
     */
    @Override
    public long getMaxCaptureSize() {
        return -1;
    }

    /**
     * getTriggerPosition implementation
     */
    @Override
    public synchronized long getTriggerPosition() throws DTSLException {
        // The position can be read only when capture is not active.
        checkNotActive();
        return m_TriggerPosition;
    }

    /**
     * hasWrapped implementation
     */
    @Override
    public boolean hasWrapped() throws DTSLException {
        return false; // should never wrap
    }

    /**
     * getRecommendedReadSize implementation
     */
    @Override
    public long getRecommendedReadSize() {
        return 0; // Can read any size
    }

    /**
     * Stored trace not supported
     */
    @Override
    public synchronized long getData(long position, long size, byte[] data)
            throws IndexOutOfBoundsException, DTSLException {
        throw new DTSLException(Messages.STORED_TRACE_NOT_SUPPORTED.format(getName()));
    }

    /**
     * Stored trace not supported
     */
    @Override
    public long getSourceData(int sourceID, long position, long size, byte[] data, long[] nextPos)
            throws IndexOutOfBoundsException, DTSLException {
        throw new DTSLException(Messages.STORED_TRACE_NOT_SUPPORTED.format(getName()));
    }

    /**
     * Stored trace not supported
     */
    @Override
    public synchronized void getSourceData(Map<Integer, ByteBuffer> sources, long position, long size)
            throws IndexOutOfBoundsException, DTSLException {
        throw new DTSLException(Messages.STORED_TRACE_NOT_SUPPORTED.format(getName()));
    }

    /**
     * Stored trace not supported
     */
    @Override
    public ISourceReader borrowSourceReader(String name, int streamID) throws DTSLException {
        throw new DTSLException(Messages.STORED_TRACE_NOT_SUPPORTED.format(getName()));
    }

    /**
     * Stored trace not supported
     */
    @Override
    final protected DataPipeline makeDataPipeline(Map<Integer, ByteBuffer> outBufs, long startPos, long endPos)
            throws DTSLException {
        // Declared final so subclasses cannot provide a stored-trace pipeline; streaming uses
        // makeStreamingDataPipeline instead.
        throw new DTSLException(Messages.STORED_TRACE_NOT_SUPPORTED.format(getName()));
    }

    @Override
    public void streamTraceFromStore(long startByte, long numBytes) throws DTSLException {
        throw new UnsupportedOperationException();
    }

}
