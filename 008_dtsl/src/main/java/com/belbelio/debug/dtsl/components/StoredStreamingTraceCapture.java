/*
 * Wraps a streaming trace capture and stores the bytes it delivers in a TraceCache used as a ring
 * of m_MaxCaptureSize bytes, so that trace can be read back by position once capture stops.
 * Incoming data is gathered into fixed-size blocks in m_CurrentBlock and written to the cache
 * whole, with each write split at the ring's end and m_State tracking write position, wrap and end
 * padding. start clears the store, registers the live and trigger listeners and starts the wrapped
 * capture. stop, run either by a client or by the trigger listener on its own thread, flushes the
 * partial block, unregisters listeners and notifies trace listeners. Reads go through
 * getSourceData, which requires the wrapped capture to be inactive and hands a DataPipeline to the
 * subclass's readTraceData, while most configuration calls are forwarded to the wrapped capture.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.MiscUtils;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.impl.TraceCache;
import com.belbelio.debug.dtsl.impl.TraceSourceReader;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;
import com.belbelio.debug.dtsl.interfaces.ISourceReader;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceSearch;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.interfaces.TraceDataFormat;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IMessage;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;
import com.belbelio.util.Units;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class proxies components which implement IStreamingTraceCapture so that the data they capture can
 * be stored, allowing random-access to the data that was captured.
 */
public abstract class StoredStreamingTraceCapture implements IStreamingTraceCapture, IDeviceConnection
{
    /**
     * Default sizes: a 4 GB ring, an alignment of 1 (every size is a multiple of it), 64 MB cache
     * files and 128 KB blocks, the block size also fixing the capacity of m_CurrentBlock.
     */
    private static final long DEFAULT_MAX_CAPTURE_SIZE = Units.ByteUnit.GB.toBase(4);
    private static final int DEFAULT_MAX_CAPTURE_SIZE_ALIGNMENT = 1;
    private static final long DEFAULT_CACHE_FILE_SIZE = Units.ByteUnit.MB.toBase(64);
    private static final int DEFAULT_CACHE_BLOCK_SIZE = (int)Units.ByteUnit.KB.toBase(128);

    private static final Log s_Log = LogFactory.getLog( StoredStreamingTraceCapture.class );

    /**
     * TraceCapture which is being wrapped.
     */
    protected final IStreamingTraceCapture m_StreamingTrace;
    /**
     * Configuration this component adds itself to on connect and removes itself from on
     * disconnect.
     */
    protected final IConfiguration m_Configuration;

    /**
     * Name of this capture device
     */
    private final String m_Name;
    
    /**
     * Max capture size for wrapped capture (bytes)
     */
    protected long m_MaxCaptureSize;

    /**
     * Max capture size alignment control
     */
    private final int m_MaxCaptureSizeAlignment;
    
    /**
     * Cache file size (bytes)
     */
    private final long m_CacheFileSize;
    
    /**
     * Cache block size (bytes)
     */
    protected final int m_CacheBlockSize;

    /**
     * Block used to store data between reads from wrapped trace & writes to cache.
     */
    private final ByteBuffer m_CurrentBlock;

    /*
     * Object used to stored data received from the wrapped capture.
     */
    protected final TraceCache m_TraceCache;
    
    /**
     * State of the cache
     */
    private static class TraceState
    {
        /**
         * Flag to indicate if capture is active.
         */
        boolean isActive = false;
        /**
         * Write pointer for writing to cache (bytes).
         */
        long writePos = 0;
        /**
         * Flag to indicate if a write has wrapped in the underlying cache.
         */
        boolean hasWrapped = false;
        /**
         * size of any padding introduced at the end of the buffer that 
         * is not part of the data
         */
        int paddingAtEnd = 0;
    }
    /**
     * Write state shared by the data callback, stop and readers; every access goes through
     * synchronized methods or blocks on this object.
     */
    private final TraceState m_State = new TraceState();
    /**
     * One permit, so concurrent stops, such as a trigger-driven stop and a client stop, run one at
     * a time; the second one finds isActive false and returns without repeating the teardown.
     */
    private final Semaphore stopSemaphore = new Semaphore(1);
    
    /**
     * Listener whose trace data is appended to the cache; its other callbacks do nothing.
     */
    protected final CacheListener m_CacheListener = new CacheListener();
    
    /**
     * Listener on wrapped capture which will write the data it receives to the cache.
     */
    private class CacheListener implements IStreamingTraceListener
    {
        @Override
        public void traceData( ITraceCapture source, int streamID,
                ByteBuffer data )
        {
            // The stream ID is ignored, so data from every stream this listener receives goes into
            // the same store in arrival order.
            appendToTraceCache( data );
        }

        @Override
        public void message( ITraceCapture source,
                StreamingTraceMessage message )
        {
            // Not needed for caching
        }

        @Override
        public void triggerRunLengthDone() throws DTSLException {
            // Not needed for caching
        }
        
    }

    /**
     * Registered on the wrapped capture for each capture run; when the trigger run length
     * completes it stops this component on its own single-thread executor, so the stop does not
     * run on the thread that delivered the event.
     */
    private class TriggerRunLengthListener implements IStreamingTraceListener
    {
        private ExecutorService triggerRunLengthDoneHandler = Executors.newSingleThreadExecutor();
        /**
         * Set on the first done event so that repeated events in one run submit only one stop;
         * cleared by reset at the next start.
         */
        private boolean doneEventReceived;

        @Override
        public void traceData( ITraceCapture source, int streamID,
                ByteBuffer data )
        {
            // do nothing
        }

        @Override
        public void message( ITraceCapture source,
                StreamingTraceMessage message )
        {
            // do nothing
        }
        
        @Override
        public void triggerRunLengthDone() throws DTSLException {
            if (! doneEventReceived) {
                // The stop task is passed through loggingRunnableWrapper with this class's log
                // before it goes to the executor.
                doneEventReceived = true;
                // Stop the capture on a separate thread
                triggerRunLengthDoneHandler.submit(IStreamingTraceCapture.loggingRunnableWrapper(this::stopOnTrigger, s_Log));
            }
        }

        /**
         * Stops with reason TRIGGER and rewraps any failure with a message naming the
         * trigger-run-length case.
         */
        private void stopOnTrigger() throws DTSLException {
            try {
                stop( ITraceListener.StopReason.TRIGGER );
            } catch (DTSLException e) {
                throw new DTSLException(Messages.STOP_FAILED_WHEN_TRIGGER_RUN_LENGTH_DONE, e);
            }
        }
        
        /**
         * A shut-down executor cannot take new tasks, so after waiting for any earlier stop task a
         * fresh executor is created for the coming run.
         */
        public void reset() {
            shutdown(); // ensure previous handler finished
            triggerRunLengthDoneHandler = Executors.newSingleThreadExecutor();
            doneEventReceived = false;
        }
        
        /**
         * Refuses new tasks and waits up to 5 seconds for a running stop; if interrupted it
         * restores the interrupt flag and returns without waiting further.
         */
        void shutdown() {
            triggerRunLengthDoneHandler.shutdown();
            try {
                triggerRunLengthDoneHandler.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        
    };
    
    /**
     * Single instance reused across runs; start resets it and stop unregisters it.
     */
    private final TriggerRunLengthListener m_TriggerRunLengthListener = new TriggerRunLengthListener();
    
    /**
     * Trace listeners
     */
    private final CopyOnWriteArraySet<ITraceListener> m_TraceListeners = new CopyOnWriteArraySet<ITraceListener>();
    /**
     * Maps each client listener to the proxy registered for it on the wrapped capture, so that
     * removal can pass the same proxy object back; the map itself is not synchronized.
     */
    private final Map<IStreamingTraceListener, IStreamingTraceListener> m_StreamingTraceListenerProxies = new HashMap<IStreamingTraceListener, IStreamingTraceListener>();
    
    /**
     * Forwards callbacks unchanged except that the source passed on is this component, so clients
     * see the wrapper rather than the wrapped capture.
     */
    private class StreamingTraceListenerProxy implements IStreamingTraceListener
    {
        private IStreamingTraceListener wrappedListener;
        
        public StreamingTraceListenerProxy(IStreamingTraceListener wrappedListener)
        {
            this.wrappedListener = wrappedListener;
        }

        @Override
        public void traceData( ITraceCapture source, int streamID,
                ByteBuffer data )
        {
            wrappedListener.traceData( StoredStreamingTraceCapture.this, streamID, data );
        }

        @Override
        public void message( ITraceCapture source,
                StreamingTraceMessage message )
        {
            wrappedListener.message( StoredStreamingTraceCapture.this, message );
        }
        
        @Override
        public void triggerRunLengthDone() throws DTSLException {
            wrappedListener.triggerRunLengthDone();
        }
    }

    private boolean m_Connected;
    
    /**
     * Readers handed out by borrowSourceReader and not yet returned; guarded by its own monitor,
     * not by this object.
     */
    private final List<ISourceReader> m_SourceReaders = new LinkedList<ISourceReader>();
    
    /**
     * The cache is built from the given sizes before validateSizes runs, so a max capture size
     * below the cache file size or not a multiple of the alignment throws IllegalArgumentException
     * after the cache and block buffer exist.
     */
    public StoredStreamingTraceCapture(IConfiguration configuration,
            IStreamingTraceCapture streamingTrace, String name,
            long maxCaptureSize, int maxCaptureSizeAlignment,
            long cacheFileSize, int cacheBlockSize ) throws DTSLException
    {
        m_Configuration = configuration;
        m_StreamingTrace = streamingTrace;
        m_Name = name;
        m_MaxCaptureSize = maxCaptureSize;
        m_MaxCaptureSizeAlignment = maxCaptureSizeAlignment;
        m_CacheFileSize = cacheFileSize;
        m_CacheBlockSize = cacheBlockSize;
        
        m_CurrentBlock = ByteBuffer.allocate( m_CacheBlockSize );
        m_TraceCache = new TraceCache( m_MaxCaptureSize, m_CacheFileSize, m_CacheBlockSize );
        
        validateSizes();
    }

    /**
     * Uses the default 4 GB ring, alignment 1, 64 MB cache files and 128 KB blocks.
     */
    public StoredStreamingTraceCapture(IConfiguration configuration,
            IStreamingTraceCapture streamingTrace, String name ) throws DTSLException
    {
        this( configuration, streamingTrace, name, DEFAULT_MAX_CAPTURE_SIZE,
                DEFAULT_MAX_CAPTURE_SIZE_ALIGNMENT, DEFAULT_CACHE_FILE_SIZE, DEFAULT_CACHE_BLOCK_SIZE );
    }

    /**
     * Return capture device that this device is wrapping.
     *
     * @return streaming trace capture
     */
    public IStreamingTraceCapture getStreamingTrace()
    {
        return m_StreamingTrace;
    }

    /**
     * Connects the wrapped capture first, then subscribes the subclass's status listener,
     * refreshes trace info, and only then marks this component connected and registers it with the
     * configuration.
     */
    @Override
    public void connect() throws DTSLException
    {
        if (m_StreamingTrace instanceof IDeviceConnection)
            ((IDeviceConnection)m_StreamingTrace).connect();

        m_StreamingTrace.addTraceListener( getStatusListener() );
        
        // Update any status info stored in this class.
        updateTraceInfo();
        
        m_Connected = true;

        m_Configuration.addConnectedDevice( this );
    }

    /**
     * Overridable function to allow the trace info to be updated.
     * <p>
     * Example: when the trace capture is stopped.
     */
    protected void updateTraceInfo() throws DTSLException
    {
        // Intentionally left blank.
    }

    @Override
    public void disconnect()
    {
        // Marked disconnected first; the status listener is then removed, the trigger executor
        // shut down and the cache cleared before the wrapped capture is disconnected.
        m_Connected = false;
        
        m_StreamingTrace.removeTraceListener( getStatusListener() );
        m_TriggerRunLengthListener.shutdown();
        
        // Never try to access the data once the connection to the trace capture is lost
        m_TraceCache.clearCachedTrace();
        
        if (m_StreamingTrace instanceof IDeviceConnection)
            ((IDeviceConnection)m_StreamingTrace).disconnect();

        m_Configuration.removeConnectedDevice( this );
    }

    /**
     * Listener registered on the wrapped capture while connected.
     */
    protected abstract ITraceListener getStatusListener();

    @Override
    public boolean isConnected()
    {
        return m_Connected;
    }

    /**
     * Connection phases are forwarded only when the wrapped capture itself is a device connection;
     * otherwise they do nothing.
     */
    @Override
    public void postConnect() throws DTSLException
    {
        if (m_StreamingTrace instanceof IDeviceConnection)
            ((IDeviceConnection)m_StreamingTrace).postConnect();
    }

    @Override
    public void preDisconnect() throws DTSLException
    {
        if (m_StreamingTrace instanceof IDeviceConnection)
            ((IDeviceConnection)m_StreamingTrace).preDisconnect();
    }

    @Override
    public String getName()
    {
        return m_Name;
    }

    /**
     * Stored trace capture components do not keep trace between sessions by default.
     */
    public boolean hasPersistentTrace()
    {
        return false;
    }

    @Override
    public void addTraceSource(ITraceSource source) throws DTSLException {
        m_StreamingTrace.addTraceSource(source);
    }

    @Override
    public void addTraceSource(ITraceSource source, String device) throws DTSLException {
        m_StreamingTrace.addTraceSource(source, device);
    }

    @Override
    public void addTraceSource(ITraceSource source, int device) throws DTSLException {
        m_StreamingTrace.addTraceSource(source, device);
    }

    @Override
    public Collection<ITraceSource> getTraceSources() {
        return m_StreamingTrace.getTraceSources();
    }

    @Override
    public ITraceSource getDeviceTraceSource(int deviceID) {
        return m_StreamingTrace.getDeviceTraceSource(deviceID);
    }

    @Override
    public ITraceSource getDeviceTraceSource(String deviceID) {
        return m_StreamingTrace.getDeviceTraceSource(deviceID);
    }

    @Override
    public ITraceSource findTraceSourceByName(String name) {
        return m_StreamingTrace.findTraceSourceByName(name);
    }
    
    @Override
    public ITraceSource findTraceSourceByID(int id) {
        return m_StreamingTrace.findTraceSourceByID(id);
    }

    @Override
    public void setTraceComponentOrder(List<ITraceDevice> devices) {
        m_StreamingTrace.setTraceComponentOrder(devices);
    }

    @Override
    public List<ITraceDevice> getTraceComponentsInOrder()
    {
        // Copies the wrapped capture's list into an unmodifiable one, so callers cannot change the
        // order through the returned list.
        List<ITraceDevice> traceDevices = new ArrayList<>( m_StreamingTrace.getTraceComponentsInOrder() );
        return Collections.unmodifiableList( traceDevices );
    }

    @Override
    public void start() throws DTSLException
    {
        // Clearing resets writePos, hasWrapped and padding and empties the cache, so every run
        // writes from position 0.
        clearTrace();
        
        // Setup streaming trace to send data to the live listeners.
        for (Tuple<IStreamingTraceListener, Collection<Integer>> t : getLiveStreamingListeners())
            m_StreamingTrace.addStreamingTraceListener( t.ta, t.tb );
        
        // Live listeners and the trigger listener are added before the wrapped capture starts so
        // that they see data from the beginning.
        m_TriggerRunLengthListener.reset();
        m_StreamingTrace.addStreamingTraceListener( m_TriggerRunLengthListener );
        
        // Marked active before the wrapped capture starts, so data arriving at once is counted by
        // the active branch of getTraceDataAvailable.
        setIsActive( true );

        m_StreamingTrace.start();

        notifyTraceStarted();
    }
    
    /**
     * Listener and stream-ID pairs added in start and removed in stop; removal uses a fresh call,
     * so it must return the same listeners both times.
     */
    protected abstract TupleList<IStreamingTraceListener, Collection<Integer>> getLiveStreamingListeners();
    
    /**
     * Stops the wrapped capture, then under this object's monitor, the same one appendToTraceCache
     * holds, flushes the partial block, unregisters listeners, refreshes trace info, clears the
     * active flag and notifies with the given reason.
     */
    private void stop(ITraceListener.StopReason reason) throws DTSLException
    {
        stopSemaphore.acquireUninterruptibly();
        try
        {
            // Returning here makes repeated stops, or a stop without a start, do nothing.
            if (!isActive())
            {
                return;
            }

            m_StreamingTrace.stop();

            // Lock up as we set up trigger info etc.
            synchronized (this)
            {
                writeRemainingDataToCache();
                
                for (Tuple<IStreamingTraceListener, Collection<Integer>> t : getLiveStreamingListeners())
                    m_StreamingTrace.removeStreamingTraceListener( t.ta );
                m_StreamingTrace.removeStreamingTraceListener( m_TriggerRunLengthListener );

                updateTraceInfo();
                
                setIsActive( false );
                
                // The stop notification always carries 0 as its data value.
                notifyTraceStopped(reason, 0 );
            }
        }
        finally
        {
            stopSemaphore.release();
        }
    }

    @Override
    public void stop() throws DTSLException
    {
        // A client stop also shuts down the trigger executor, waiting up to 5 seconds for a
        // trigger stop already submitted.
        stop(ITraceListener.StopReason.CLIENT_REQUEST);
        m_TriggerRunLengthListener.shutdown();
    }
    
    /**
     * Writes the bytes still held in m_CurrentBlock. Once the ring has wrapped or is exactly full,
     * a partial block is padded with zeros to full block size and the pad length kept in
     * paddingAtEnd, which getTraceDataAvailable later subtracts. With 128 KB blocks (131072 bytes)
     * and 100000 bytes held, 31072 zero bytes are added. Otherwise the partial block is written at
     * its real length. An empty block gives a zero-length write, and the cache is synced in every
     * case.
     */
    protected synchronized void writeRemainingDataToCache()
    {
        // if not full buffer, let reader know how much of the buffer contains data
        if (m_CurrentBlock.position() > 0 &&
                (m_State.hasWrapped || m_State.writePos == m_MaxCaptureSize)
                )
        {
            m_State.paddingAtEnd = m_CurrentBlock.remaining();
            m_CurrentBlock.put(new byte[m_State.paddingAtEnd]);
        }
        
        // No more data will be coming in, so send a partial block if we have one
        m_CurrentBlock.flip();
        writeToTraceCache( m_CurrentBlock );
        m_CurrentBlock.clear();
        m_TraceCache.sync();
    }

    @Override
    public synchronized boolean isActive()
    {
        return m_State.isActive;
    }

    @Override
    public long getMaxCaptureSize()
    {
        return m_MaxCaptureSize;
    }

    @Override
    public long setMaxCaptureSize(long size) throws DTSLException
    {
        // The new size is raised to at least the cache file size and aligned before the cache and
        // the field are updated; with 64 MB cache files, a request for 10 MB becomes 64 MB, and
        // the size actually used is returned.
        size = adjustMaxCaptureSize(size);
        
        m_TraceCache.setMaxBufferSize( size );
        m_MaxCaptureSize = size;

        validateSizes();
        return m_MaxCaptureSize;
    }
    
    /**
     * Raises a size below the cache file size to that size, then passes it through
     * MiscUtils.roundDownToBlock with the alignment.
     */
    private long adjustMaxCaptureSize( long size )
    {
        if ( size < m_CacheFileSize )
        {
            size = m_CacheFileSize;
        }
        return MiscUtils.roundDownToBlock( size, m_MaxCaptureSizeAlignment );
    }
    
    /**
     * Enforces two rules, max size at least the cache file size and a multiple of the alignment,
     * by throwing the unchecked IllegalArgumentException rather than DTSLException.
     */
    private void validateSizes()
    {
        if ( m_MaxCaptureSize < m_CacheFileSize )
        {
            throw new IllegalArgumentException(
                    "The max capture size cannot be smaller than the cache file size");
        }
        if ( m_MaxCaptureSize % m_MaxCaptureSizeAlignment != 0 )
        {
            throw new IllegalArgumentException(
                    "The max capture size " + m_MaxCaptureSize
                            + " must be a multiple of the alignment "
                            + m_MaxCaptureSizeAlignment);
        }
    }

    @Override
    public int getPostTriggerCaptureSize() {
        return m_StreamingTrace.getPostTriggerCaptureSize();
    }

    @Override
    public void setPostTriggerCaptureSize(int size) {
        m_StreamingTrace.setPostTriggerCaptureSize(size);
    }

    @Override
    public synchronized long getCaptureSize() throws DTSLException
    {
        // While capture is active this includes bytes still held in memory, so the value can grow
        // between calls.
        return getTraceDataAvailable();
    }

    public boolean canQueryCaptureSizeWhenRunning()
    {
        // Always true because getTraceDataAvailable has a branch for active capture.
        return true;
    }
    
    public synchronized long getNewCaptureSize() throws DTSLException {
        return getTraceDataAvailable();
    }

    public synchronized boolean hasWrapped()
    {
        return m_State.hasWrapped;
    }

    /**
     * Resets the local write state, then clears the wrapped capture and the cache, refreshes trace
     * info and tells listeners the buffer was cleared.
     */
    @Override
    public synchronized void clearTrace() throws DTSLException
    {
        // Changing pointer for writing on next update.
        m_State.writePos = 0;
        m_State.hasWrapped = false;
        m_State.paddingAtEnd = 0;
        
        m_StreamingTrace.clearTrace();

        m_TraceCache.clearCachedTrace();
        
        updateTraceInfo();

        notifyTraceCleared();
    }
    
    @Override
    public abstract long getTriggerPosition() throws DTSLException;

    @Override
    public void addTraceListener(ITraceListener listener)
    {
        m_TraceListeners.add( listener );
    }

    @Override
    public void removeTraceListener(ITraceListener listener)
    {
        m_TraceListeners.remove( listener );
    }
    
    /**
     * A listener already in the map is ignored, so registering twice neither adds a second proxy
     * nor changes the streams it receives.
     */
    @Override
    public void addStreamingTraceListener( IStreamingTraceListener listener )
    {
        if ( !m_StreamingTraceListenerProxies.containsKey( listener ) )
        {
            IStreamingTraceListener proxy = new StreamingTraceListenerProxy(listener);
            m_StreamingTraceListenerProxies.put( listener, proxy );
            m_StreamingTrace.addStreamingTraceListener( proxy );
        }
    }
    
    @Override
    public void addStreamingTraceListener( IStreamingTraceListener listener, Collection<Integer> streamIDs )
    {
        if ( !m_StreamingTraceListenerProxies.containsKey( listener ) )
        {
            IStreamingTraceListener proxy = new StreamingTraceListenerProxy(listener);
            m_StreamingTraceListenerProxies.put( listener, proxy );
            m_StreamingTrace.addStreamingTraceListener( proxy, streamIDs );
        }
    }

    @Override
    public void removeStreamingTraceListener( IStreamingTraceListener listener )
    {
        // Removing a listener that was never added does nothing.
        if ( m_StreamingTraceListenerProxies.containsKey( listener ) )
        {
            IStreamingTraceListener proxy = m_StreamingTraceListenerProxies.remove( listener );
            m_StreamingTrace.removeStreamingTraceListener( proxy );
        }
    }

    @Override
    public void setStatusReportInterval(int interval) {
        m_StreamingTrace.setStatusReportInterval(interval);
    }

    /**
     * CopyOnWriteArraySet iterates over a snapshot, so a listener may add or remove listeners
     * during a callback without disturbing this loop.
     */
    protected void notifyTraceStarted()
    {
        for (ITraceListener l : m_TraceListeners)
        {
            l.traceStarted( this );
        }
    }

    protected void notifyTraceStopped(ITraceListener.StopReason reason, long data)
    {
        for (ITraceListener l : m_TraceListeners)
        {
            l.traceStopped( this, reason, data );
        }
    }

    protected void notifyTraceCleared()
    {
        for (ITraceListener l : m_TraceListeners)
        {
            l.traceBufferCleared( this );
        }
    }

    protected void notifyMessage(ITraceListener.MessageLevel level, String message)
    {
        for (ITraceListener l : m_TraceListeners)
        {
            l.message( this, level, message );
        }
    }

    protected void notifyStatusChange(ITraceBufferStatusEvent event)
    {
        for (ITraceListener l : m_TraceListeners)
        {
            l.statusChange(event);
        }
    }
    
    /**
     * Builds a progress event from the bytes available and the max size; the ring counts as full
     * once it has wrapped or when available equals the max.
     */
    protected synchronized ITraceBufferStatusEvent storedTraceStatus()
    {
        long available = getTraceDataAvailable();
        long captureSize = getMaxCaptureSize();
        return new TraceProgressStatusEvent(
                available, captureSize, 1, m_State.hasWrapped, m_State.hasWrapped || available == captureSize,false);
    }

    /**
     * Suggested read size of 1 MB.
     */
    public long getRecommendedReadSize()
    {
        return Units.ByteUnit.MB.toBase( 1 );
    }

    void checkNotActive() throws DTSLException
    {
        checkNotActive( Messages.TRACE_CAPTURE_ACTIVE );
    }

    /**
     * Checks the wrapped capture's active state, not this component's own flag.
     */
    void checkNotActive(IMessage message) throws DTSLException
    {
        if (m_StreamingTrace.isActive())
            throw new DTSLException( message );
    }

    /**
     * The amount of trace data which is available to have data read from it.
     * This assumes that trace is started at position zero in the store, and is not offset into it.
     * @return number of bytes available to read
     */
    protected synchronized long getTraceDataAvailable()
    {
        if (m_State.isActive)
        {
            // When capture is active all the data from the start of the ring buffer
            // can be read.
            // On top of that we also need to add any data that is currently
            // held in the current trace block in memory
            if (m_State.hasWrapped)
            {
                long captureSize = m_MaxCaptureSize;
                if ( m_CurrentBlock.position() > 0 )
                {
                    // Some data is held in memory in current block, so reduce
                    // this so we don't overwrite that...
                    captureSize -= m_CurrentBlock.remaining();
                }
                return captureSize;
            }
            else
            {
                return m_State.writePos + m_CurrentBlock.position(); 
            }
        }
        else
        {
            // When capture is not active then there should be no value in m_CurrentBlock
            // so the state of the ring buffer is all that matters
            if (m_State.hasWrapped)
            {
                return m_MaxCaptureSize - m_State.paddingAtEnd;
            }
            else
            {
                return m_State.writePos - m_State.paddingAtEnd;
            }
        }
    }

    /**
     * Reads from stream 0 and discards the next position.
     */
    public long getData( long position, long size, byte[] data ) throws IndexOutOfBoundsException, DTSLException
    {
        long[] nextPos = new long[1];
        return getSourceData( 0, position, size, data, nextPos );
    }

    @Override
    public long getSourceData( int streamID, long position, long size, byte[] data, long[] nextPos )
            throws IndexOutOfBoundsException, DTSLException
    {
        // Wraps the caller's array; the buffer's final position is the number of bytes filled.
        // nextPos is clamped to the capture size, so position 900 and size 200 on a 1000-byte
        // capture gives 1000.
        ByteBuffer byteBuffer = ByteBuffer.wrap( data );
        getSourceData( Collections.singletonMap( streamID, byteBuffer ), position, size );
        nextPos[0] = Math.min( position + size, getCaptureSize() );
        return byteBuffer.position();
    }

    /**
     * Refused while the wrapped capture is active, for an empty map, and for negative position or
     * size.
     */
    @Override
    public synchronized void getSourceData(
            Map<Integer, ByteBuffer> sources, long position, long size )
            throws IndexOutOfBoundsException, DTSLException
    {
        checkNotActive();

        if (sources.isEmpty())
            throw new DTSLException( Messages.NO_SOURCES );

        if (position < 0 || size < 0)
            throw new IndexOutOfBoundsException();

        long bytesAvailable = getTraceDataAvailable();
        // Every destination must have room for the bytes available from position, up to the
        // requested size.
        long bytesNeeded = Math.min( size, Math.max( 0L, bytesAvailable - position ) );
        for (Map.Entry<Integer, ByteBuffer> dest : sources.entrySet())
        {
            // Every destination is checked before any reading starts, so a short buffer fails
            // without any data being read into the others.
            if (dest.getValue().remaining() < bytesNeeded)
                throw new IndexOutOfBoundsException();
        }

        if ((bytesAvailable != 0) && (position < bytesAvailable) )
        {
            long bytesToGet = Math.min( size, bytesAvailable - position );
            // The pipeline is set up for just the clamped range, and flush is called after the
            // subclass has pushed the data through it.
            DataPipeline pipeline = makeDataPipeline( sources, position, bytesToGet);
            readTraceData( pipeline );
            
            pipeline.flush();
        }
    }
    
    /**
     * Subclass hook that reads stored trace into the pipeline built for the current request.
     */
    protected abstract void readTraceData(DataPipeline pipeline) throws DTSLException;

    /**
     * Builds a raw pipeline sized by the current capture size; subclasses may override it to
     * change how stored bytes reach the destinations.
     */
    protected DataPipeline makeDataPipeline(Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
        return PipelineFactory.makeRawPipeline( getCaptureSize(), 1, sources, position, size);
    }
    
    /**
     * Returns null rather than an empty list when no reader is out.
     */
    public List<String> getActiveSourceReaders()
    {
        synchronized (m_SourceReaders)
        {
            if (m_SourceReaders.isEmpty())
            {
                return null;
            }
            else
            {
                List<String> names = new LinkedList<String>();
                for (ISourceReader reader : m_SourceReaders)
                {
                    names.add( reader.getName() );
                }
                return names;
            }
        }
    }

    @Override
    public ISourceReader borrowSourceReader(String name, int streamID) throws DTSLException
    {
        // Readers can only be borrowed while the wrapped capture is inactive; each is tracked
        // until returnSourceReader removes it.
        checkNotActive();
        ISourceReader sourceReader = new TraceSourceReader( name, this, streamID );
        synchronized (m_SourceReaders)
        {
            m_SourceReaders.add( sourceReader );
        }
        return sourceReader;
    }

    @Override
    public void returnSourceReader(ISourceReader sourceReader)
    {
        synchronized (m_SourceReaders)
        {
            m_SourceReaders.remove( sourceReader );
        }
    }

    @Override
    public ITraceSearch getTraceSearch()
    {
        return m_StreamingTrace.getTraceSearch();
    }

    @Override
    public boolean getAutoStartTraceOnConnect()
    {
        return m_StreamingTrace.getAutoStartTraceOnConnect();
    }

    /**
     * Always true, so a connect clears stored trace.
     */
    public boolean getClearOnConnect()
    {
        return true;
    }

    @Override
    public TraceDataFormat getSourceDataFormat(int streamID) {
        return m_StreamingTrace.getSourceDataFormat(streamID);
    }

    @Override
    public Map<String, String> getMetadata(int streamID) {
        return m_StreamingTrace.getMetadata(streamID);
    }

    /**
     * Handle the incoming data.
     */
    private synchronized void appendToTraceCache( ByteBuffer data )
    {
        // If there is still room in the last partially full block, let's fill that first
        // to avoid mixing block boundaries
        if ( m_CurrentBlock.position() > 0 &&
                m_CurrentBlock.hasRemaining())
        {
            // A read-only view limited to the free space lets put copy only what fits; the
            // source's position is then moved forward by the bytes taken.
            ByteBuffer buf = data.asReadOnlyBuffer();
            if ( m_CurrentBlock.remaining() < buf.remaining() )
                buf.limit( buf.position() + m_CurrentBlock.remaining() );
            m_CurrentBlock.put( buf );
            data.position( buf.position() );
        }

        if ( !m_CurrentBlock.hasRemaining() )
        {
            m_CurrentBlock.flip();
            writeToTraceCache( m_CurrentBlock );
            m_CurrentBlock.clear();
        }
        
        // Whole blocks go straight from the incoming buffer, without first being copied through
        // m_CurrentBlock.
        if ( data.remaining() >= m_CacheBlockSize )
        {
            int blocks = data.remaining() / m_CacheBlockSize;
            ByteBuffer buf = data.asReadOnlyBuffer();
            buf.limit( buf.position() + (blocks * m_CacheBlockSize) );
            writeToTraceCache( buf );
            data.position( buf.position() );
        }
        
        // Fewer than one block's worth is left here and the block is empty at this point, so the
        // put always fits.
        if ( data.hasRemaining() )
        {
            m_CurrentBlock.put( data );
        }
    }

    /**
     * Handles a single wrap per call: the part after the ring's end is written from 0 in one
     * piece. A cache write failure is swallowed, leaving writePos unchanged for the part that
     * failed.
     */
    private void writeToTraceCache( ByteBuffer data )
    {
        try
        {
            // Write the data to the trace cache, examining where we need to split the data around the
            // ring buffer wrap point
            long bytesThisWrite = data.remaining();
            // Splits one write around the end of a ring of m_MaxCaptureSize bytes. With a max of
            // 1000, writePos 900 and 256 bytes to write, 100 bytes go to 900..999 and 156 bytes go
            // to 0..155. After that, writePos is 156 and hasWrapped is set. A writePos past a
            // reduced maximum leaves no room before the wrap.
            long bytesAvailableBeforeWrap = Math.max( 0, m_MaxCaptureSize - m_State.writePos );
            int bytesBeforeWrap = (int)Math.min( bytesThisWrite, bytesAvailableBeforeWrap );
            int bytesAfterWrap = (int)(bytesThisWrite - bytesBeforeWrap);
            if (bytesBeforeWrap>0)
            {
                ByteBuffer beforeWrap = data.asReadOnlyBuffer();
                beforeWrap.limit(data.position()+bytesBeforeWrap);
                writeToTraceCache(m_State.writePos, beforeWrap);
                data.position( beforeWrap.position());
                m_State.writePos += bytesBeforeWrap;
            }
            if (bytesAfterWrap>0)
            {
                ByteBuffer afterWrap = data.asReadOnlyBuffer();
                afterWrap.limit(data.position()+bytesAfterWrap);
                writeToTraceCache(0, afterWrap);
                data.position( afterWrap.position());
                m_State.writePos = bytesAfterWrap;
                // Once set, hasWrapped stays set until clearTrace or setHasWrapped resets it.
                m_State.hasWrapped = true;
            }
        }
        catch (DTSLException e)
        {
            // Write failures are ignored; there isn't anything we can do about it here
        }
    }

    /**
     * The cache gets its own copy because the caller's buffer, such as m_CurrentBlock, is cleared
     * and refilled right after the write returns.
     */
    private void writeToTraceCache( long position, ByteBuffer data ) throws DTSLException
    {
        // Make a copy of the data before passing it to the cache
        ByteBuffer wBuf = ByteBuffer.allocate( data.remaining() );
        wBuf.put( data );
        wBuf.flip();
        m_TraceCache.writeTraceData( position, wBuf );
    }

    @Override
    public void removeTraceSource(ITraceSource source)
    {
        m_StreamingTrace.removeTraceSource( source );
    }

    @Override
    public void removeTraceDevice( ITraceDevice dev )
    {
        m_StreamingTrace.removeTraceDevice( dev );
    }

    @Override
    public void streamTraceFromStore( long startByte, long numBytes ) throws DTSLException
    {
        m_StreamingTrace.streamTraceFromStore( startByte, numBytes );
    }
    
    /**
     * Synchronized on the same monitor as the data path, so subclasses can restore write state
     * without racing incoming data.
     */
    protected synchronized void setWritePos(long writePos) {
        m_State.writePos = writePos;
    }
    
    protected synchronized long getWritePos() {
        return m_State.writePos;
    }

    protected synchronized void setIsActive(boolean isActive) {
        m_State.isActive = isActive;
    }
    
    protected synchronized void setHasWrapped(boolean hasWrapped) {
        m_State.hasWrapped = hasWrapped;
    }

    @Override
    public boolean captureIsViaTpiuOrEts() {
        return m_StreamingTrace.captureIsViaTpiuOrEts();
    }

    @Override
    public boolean captureIsViaIO() {
        return m_StreamingTrace.captureIsViaIO();
    }
    
}
