package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.TraceSourceManager;
import com.belbelio.debug.dtsl.impl.TraceSourceReader;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ISourceReader;
import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceSearch;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.interfaces.SizedBitSet;
import com.belbelio.debug.dtsl.interfaces.TraceDataFormat;
import com.belbelio.text.IMessage;
import com.belbelio.util.Strings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

// core to the trace components, gluing that
//  to the protocol specifics.
//
public class TraceCaptureBase implements ITraceCapture {
    private final String m_Name;

    protected final TraceSourceManager m_SourceManager;
    protected final TraceComponentManager m_ComponentManager;

    private Set<ITraceListener> m_TraceListeners = new HashSet<ITraceListener>();
    protected final IConfiguration m_Configuration;
    private List<ISourceReader> m_SourceReaders;

    private boolean m_IsActive = false;
    /**
     * Makes concurrent stop() calls queue one at a time. It is taken before the monitor so that
     * waiting for it does not hold this object's lock.
     */
    private final Semaphore stopSemaphore = new Semaphore(1);
    private boolean m_StartOnConnect = true;
    private boolean m_ClearOnConnect = true;

    /**
     * 0 means no progress events are forwarded. notifyOfProgressEvent's pre-incremented count
     * never equals 0.
     */
    int m_StatusFrequency = 1;	// report every progress event (default)
    private int m_StatusSkipCount = 0;

    private final ITraceSearch m_TraceSearch;

    /**
     * Constructs a TraceCaptureBase.
     *
     * @param configuration the configuration this capture belongs to
     * @param name the name of this capture
     */
    public TraceCaptureBase(IConfiguration configuration, String name) {
        m_Name = name;
        m_Configuration = configuration;
        m_SourceManager = new TraceSourceManager(configuration);
        m_ComponentManager = new TraceComponentManager(configuration, this, m_SourceManager);
        m_SourceReaders = new LinkedList<ISourceReader>();

        // Called from the constructor, so an override runs before the subclass's own fields are
        // set and must not rely on them.
        m_TraceSearch = makeTraceSearch();
    }

    ////////////////////////////////////////////////////////////////////////
    //  ITraceCapture:

    public String getName() {
        return m_Name;
    }

    /**
     * Synchronized wrapper around the source manager's trace sources.
     * @return the trace sources
     */
    synchronized public Collection<ITraceSource> getTraceSources() {
        return m_SourceManager.getTraceSources();
    }

    synchronized public ITraceSource getDeviceTraceSource(int deviceID) {
        return m_SourceManager.getDeviceTraceSource(deviceID);
    }

    synchronized public ITraceSource getDeviceTraceSource(String deviceID) {
        return m_SourceManager.getDeviceTraceSource(deviceID);
    }

    synchronized public ITraceSource findTraceSourceByName(String name) {
        return m_SourceManager.findTraceSourceByName(name);
    }

    synchronized public ITraceSource findTraceSourceByID(int id) {
        return m_SourceManager.findTraceSourceByID(id);
    }

    synchronized public void addTraceSource(ITraceSource source) throws DTSLException{
        m_SourceManager.addTraceSource(source);
    }

    synchronized public void addTraceSource(ITraceSource source, String device) throws DTSLException {
        m_SourceManager.addTraceSource(source, device);
    }

    synchronized public void addTraceSource(ITraceSource source, int device) throws DTSLException {
        m_SourceManager.addTraceSource(source, device);
    }

    synchronized public void setTraceComponentOrder(List<ITraceDevice> devices){
        m_ComponentManager.setTraceComponentOrder(devices);
    }

    /**
     * The order the components were added in, or the order they were sorted into
     * when setTraceComponentOrder() was called.
     *
     * @returns a list of the order of the components
     */
    synchronized public List<ITraceDevice> getTraceComponentsInOrder(){
        // make a copy of the one in the Components Manager so the returned
        //  unmodifiable list doesn't change along with it.
        List<ITraceDevice> traceDevices = new ArrayList<ITraceDevice>(m_ComponentManager.getTraceComponentsInOrder());
        return Collections.unmodifiableList(traceDevices);
    }

    synchronized public void addTraceListener(ITraceListener listener) {
        m_TraceListeners.add(listener);
    }

    synchronized public void removeTraceListener(ITraceListener listener) {
        m_TraceListeners.remove(listener);
    }

    synchronized protected Collection<ITraceListener> getTraceListeners() {
        // Hands back the live set, not a copy. Callers iterating it should hold this object's
        // lock.
        return m_TraceListeners;
    }

    synchronized public long getData(long position, long size, byte[] data) throws IndexOutOfBoundsException, DTSLException {
        long [] nextPos = new long[1]; // pos of next start of data.
        // nextPos is filled but discarded; only the byte count reaches the caller.
        return getSourceData(0, position, size, data, nextPos); // stream 0
    }

    /**
     * Not synchronized itself; only the map-based overload below takes the lock. nextPos must have
     * at least one element.
     */
    public long getSourceData(int streamID, long position, long size, byte[] data, long [] nextPos) throws IndexOutOfBoundsException, DTSLException{
        ByteBuffer byteBuffer=ByteBuffer.wrap(data);

        // data.length could be less than size if we are at the end of the trace. but the caller will already know
        //  (byteBuffer and data will have the same length)
        nextPos[0] = Math.min(position+size, getTraceDataAvailable());

        getSourceData(Collections.singletonMap(Integer.valueOf(streamID), byteBuffer), position, size);
        // The wrapped buffer starts at position 0, so its position after the read equals the bytes
        // written.
        return byteBuffer.position(); // the amount of data written in the buffer.
    }

    synchronized public void getSourceData(Map<Integer, ByteBuffer> sources, long position, long size) throws IndexOutOfBoundsException, DTSLException {

        // Reads are refused while capture is running.
        checkNotActive();
        if (sources.isEmpty()) {
            throw new DTSLException(Messages.NO_SOURCES);
        }

        if (position < 0L || size < 0L) {
            throw new IndexOutOfBoundsException();
        }
        long bytesAvailable = getTraceDataAvailable();
        // Every destination needs room for the bytes that remain in the trace from position, up to
        // the size requested.
        long bytesNeeded = Math.min(size, Math.max(0L, bytesAvailable-position));
        for (Map.Entry<Integer, ByteBuffer> dest:sources.entrySet()) {
            if (dest.getValue().remaining() < bytesNeeded) {
                throw new IndexOutOfBoundsException();
            }
        }

        // With no data, or a position at or past the end, buffers are left untouched and nothing
        // is thrown.
        if(bytesAvailable == 0 || position >= bytesAvailable) {
            // nothing to read at or beyond the end of the available data.
            return;
        }

        // pipelines allow for buffer manipulation while sending limited amounts
        //  of data to the client.

        long bytesToGet = Math.min(size, bytesAvailable-position);
        DataPipeline pipeline = makeDataPipeline(sources, position, bytesToGet);
        getDataFromBuffer(pipeline);

    }


    /**
     * The base ignores sources; an override wires them into the pipeline.
     */
    protected DataPipeline makeDataPipeline(Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException {
        return new DataPipeline(position, size);
    }

    /**
     * The base delivers no data.
     */
    protected void getDataFromBuffer(DataPipeline pipeline) throws DTSLException {
        // override.
    }

    public ISourceReader borrowSourceReader(String name, int streamID) throws DTSLException {
        // A reader cannot be borrowed while capture runs. Each borrowed reader must be returned,
        // or the next start fails in preStart.
        checkNotActive();
        ISourceReader sourceReader = new TraceSourceReader(name, this, streamID);

        // The reader list is guarded by its own lock, not this object's, so borrow and return do
        // not wait on a running capture call.
        synchronized (m_SourceReaders) {
            m_SourceReaders.add(sourceReader);
        }

        return sourceReader;
    }

    public void returnSourceReader(ISourceReader sourceReader) {
        synchronized (m_SourceReaders) {
            m_SourceReaders.remove(sourceReader);
        }
    }

    public List<String> getActiveSourceReaders() {
        synchronized (m_SourceReaders) {
            if (m_SourceReaders.isEmpty()) {
                // Returns null rather than an empty list when nothing is borrowed; preStart relies
                // on this.
                return null;
            }

            List<String> names  = new LinkedList<String>();
            for (ISourceReader reader : m_SourceReaders) {
                names.add(reader.getName());
            }
            return names;
        }
    }

    public synchronized boolean isActive() {
      return m_IsActive;
    }

    public void setAutoStartTraceOnConnect(boolean start) {
      m_StartOnConnect = start;
    }

    public boolean getAutoStartTraceOnConnect() {
        return m_StartOnConnect;
    }

    public boolean getClearOnConnect() {
        return m_ClearOnConnect; // by default
    }

    public void setClearOnConnect(boolean clear) {
        m_ClearOnConnect = clear;
    }


    //////////////////////////////////////////////////
    /**
     * Throws an exception if this component is active.
     *
     * @throws DTSLException thrown if this component is active.
     */
    void checkNotActive() throws DTSLException {
        checkNotActive(Messages.TRACE_CAPTURE_ACTIVE);
    }

    void checkNotActive(IMessage message) throws DTSLException {
        if (m_IsActive) {
            throw new DTSLException(message);
        }
    }

    /**
     * preStart failures are wrapped in CAPTURE_START_FAILED. A startTraceCapture failure passes
     * through unwrapped with nothing to undo.
     */
    private void doStartSequence() throws DTSLException {
        try {
            preStart();
        }catch (DTSLException e){
            throw new DTSLException(Messages.CAPTURE_START_FAILED, e);
        }

        startTraceCapture();
        // now that we've started the trace capture, attempt to start the trace sources.
        //  if that fails, stop the capture before passing the exception on.
        try{
            startSources();
        }catch (DTSLException e){
            // If stopCapture itself throws, its exception replaces the startSources one.
            stopCapture();
            throw e;
        }
    }

    //////////////////////////////////////////////////
    //  Trace Control Implementation
    //
    synchronized public void start() throws DTSLException {
        checkNotActive(Messages.CAPTURE_ALREADY_STARTED);

        m_IsActive = true; // so that any test by something we call will pass.
        try{
            doStartSequence();
        }catch (DTSLException e){
            // Reset here because a failure before stopCapture ran leaves the flag set.
            m_IsActive = false;
            throw e;
        }

        // Listeners are told first. notify() then wakes at most one thread waiting on this
        // object's monitor.
        notifyTraceStarted();
        notify();
    }

    public void stop() throws DTSLException {
        // A second caller waits, then finds the capture inactive and returns without notifying
        // listeners.
        stopSemaphore.acquireUninterruptibly();
        try {
            synchronized (this) {
                if (m_IsActive) {
                    stopCapture();
                    notifyTraceStopped(ITraceListener.StopReason.CLIENT_REQUEST, 0l);
                }
            }
        } finally {
            stopSemaphore.release();
        }
    }

    // This method needs to be self-contained, in that it should be callable
    //  to stop a partially started capture as well as stopping a complete capture.
    //  This means the trace devices' stop routines must take their state into
    //  account when called.
    synchronized protected void stopCapture() throws DTSLException {
        // StopSources is called first so that the sources can signal their
        //  streams have ended. flushTrace() then lets components pass on
        //  outstanding formatted data before the formatters actually shut off.

        stopSources();
        // If any step throws, the remaining steps are skipped and m_IsActive stays true.
        flushTrace();
        stopTraceCapture();
        stopComponents();
        postStop();

        m_IsActive = false; // once we have stopped.
    }

    protected void notifyTraceStarted() {
        // Iterates the live set, so a listener must not add or remove listeners from inside these
        // callbacks.
        for (ITraceListener l:m_TraceListeners) {
            l.traceStarted(this);
        }
    }

    protected void notifyTraceStopped(ITraceListener.StopReason reason, long data) {
        for (ITraceListener l:m_TraceListeners) {
            l.traceStopped(this, reason, data);
        }
    }

    protected void notifyTraceCleared() {
        for(ITraceListener l:m_TraceListeners){
            l.traceBufferCleared(this);
        }
    }

    protected void notifyOfProgressEvent(ITraceBufferStatusEvent event) {
        // Example: frequency 3 forwards the 3rd, 6th and 9th events.
        if (++m_StatusSkipCount == m_StatusFrequency) {
            m_StatusSkipCount = 0;
            for (ITraceListener l : m_TraceListeners) {
                l.statusChange(event);
            }
        }
    }

    /**
     * Method to make the ITraceComponents ready for starting the capture.
     *
     * This is not to be used to actually start sources.
     * @throws DTSLException
     */
    protected void preStart() throws DTSLException{
        // Start is refused while any source reader is still borrowed; their names go into the
        // message.
        List<String> names = getActiveSourceReaders();
        if (names != null)
            throw new DTSLException(
                        Messages.READ_STILL_ACTIVE.format(
                                names.toString()));

        m_ComponentManager.preStart();
    }

    protected void startSources() throws DTSLException {
        m_ComponentManager.startSources();
    }

    protected void stopSources() throws DTSLException {
        m_ComponentManager.stopSources();
    }

    protected void stopComponents() throws DTSLException {
        m_ComponentManager.stopComponents();
    }

    protected void postStop() throws DTSLException{
        m_ComponentManager.postStop();
    }

    public boolean hasPersistentTrace() {
        return false;
    }

    /**
     * Gets the maximum trace capture size (in bytes).
     *
     * This is designed as the (rough) size of the backing store.
     * However, this may not be the maximum capture size due to varying internal
     *  configuration modes.
     *
     * @return zero - unknown, please call getNewCaptureSize() for the
     *  maximum size of the capture size (taking into account how the capture is configured.)
     */
    public long getMaxCaptureSize() {
        return 0;
    }

    public long setMaxCaptureSize(long size) throws DTSLException {
        return 0;
    }

    public int getPostTriggerCaptureSize() {
            return -1;  // value for 'not supported'
    }

    public void setPostTriggerCaptureSize(int size) {
    }

    public long getCaptureSize() throws DTSLException {
        // this is here to allow devices without trace caps
        //  to return a value.
        // returns zero for unknown. subclasses return a value when known.
        return 0;
    }

    /**
     * During trace capture, this function can be polled in order to query
     * the current capture size. Depending on the trace hardware, this
     * may affect capture correctness or performance. As such, it
     * should not be called frequently.
     *
     * @return The capture size required to read from the trace device to
     * the current trace reader.
     */
    public long getNewCaptureSize() throws DTSLException {
        return 0;
    }

    public boolean hasWrapped() throws DTSLException {
        return false;
    }

    public void clearTrace() throws DTSLException {
    }

    public long getTriggerPosition() throws DTSLException {
        return -1;
    }

    public boolean captureIsViaTpiuOrEts() {
        return false;
    }

    public boolean captureIsViaIO() {
        return false;
    }

    //////////////////////////////////////////////////
    //  Default implementations for subclasses to override
    //
    protected long getTraceDataAvailable() throws DTSLException {
        // Base reports 0 bytes, so getSourceData returns without reading unless overridden.
        return 0;
    }

    /**
     * Base throws, so start() fails unless a subclass overrides this and stopTraceCapture.
     */
    protected void startTraceCapture() throws DTSLException {
        throw new DTSLException(
            Messages.TRACE_DEVICE_DOES_NOT_SUPPORT_START_STOP.format(m_Name));
    }

    protected void stopTraceCapture() throws DTSLException {
        throw new DTSLException(
            Messages.TRACE_DEVICE_DOES_NOT_SUPPORT_START_STOP.format(m_Name));
    }

    protected void flushTrace() throws DTSLException {
        // default: nothing to do.

    }

    public boolean canQueryCaptureSizeWhenRunning() {
        return false;
    }

    /**
     * Function to change the reporting interval for progress reporting.
     * However, the interval may not be supported.
     * The interval is the number of bytes of trace data after which the trace capture will report how much data
     * has been retrieved for posting to the progress listeners.
     * @param interval Amount of trace data between progress messages.
     * A value of 0 means no progress messages.
     */
    public void setStatusReportInterval(int interval) {
        int baseFreq = getProgressMessageInterval();
        // A base interval of 0 forces 0 whatever the caller asks for.
        if (interval == 0 || baseFreq == 0) {
            // send no progress messages.
            m_StatusFrequency = 0;
        } else {
            // Calculate the count that 'interval' represents based on the nacive progress message size, rount up to the next one.
            m_StatusFrequency = (interval / baseFreq) + (interval % baseFreq==0?0:1);
        }
    }

    /**
     * @return Units of trace data at which progress messages are sent.
     * 0 means the trace capture sends no progress reports.
     */
    protected int getProgressMessageInterval() {
        return 0;  // default to no progress messages.
    }

    /**
     * @param streamID The stream id to find the data format for.
     * @return the format of the data for that stream
     */
    public TraceDataFormat getSourceDataFormat(int streamID) {
        return TraceDataFormat.SOURCE_DATA;
    }

    /**
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#getMetadata(int)
     */
    public Map<String, String> getMetadata(int streamID) {
        // Insertion order is kept, so keys come out as name, format, then sources.
        Map<String, String> metadata = new LinkedHashMap<String, String>();
        metadata.put("name", this.getName());
        metadata.put("format", this.getSourceDataFormat(streamID).toString().toLowerCase());
        String sources = this.getSourcesForMetadata(streamID);
        // The sources key is left out when no source matches or none exist.
        if (sources != null) {
            metadata.put("sources", sources);
        }
        return metadata;
    }

    protected String getSourcesForMetadata(int streamID) {
        String sources = null;
        // streams 0, -2 and -1 list all sources; any other stream names its own source
        if (streamID!= 0 && streamID != -2 && streamID != -1) {
            Iterator iterator = this.getTraceSources().iterator();

            while(iterator.hasNext()) {
                ITraceSource source = (ITraceSource)iterator.next();
                if (source.getStreamID() == streamID) {
                    sources = source.getName();
                    break;
                }
            }
        } else {
            List<String> sourceNames = new ArrayList<String>();
            Iterator iterator = this.getTraceSources().iterator();

            while(iterator.hasNext()) {
                ITraceSource source = (ITraceSource)iterator.next();
                sourceNames.add(source.getName());
            }

            if (!sourceNames.isEmpty()) {
                sources = Strings.stringify(sourceNames.toArray(), ",");
            }
        }
        return sources;
    }

    public long getRecommendedReadSize() {
        // 1 << 20 = 1048576 bytes.
        return 1<<20;
    }

    public ITraceSearch getTraceSearch() {
        return m_TraceSearch;
    }

    static class DefaultTraceSearch implements ITraceSearch{
        public boolean hasStreamIDSearch() {
            return false;
        }
        public long findNextOccurrence(Set<Integer> streamIDs, long position, long size) throws DTSLException {
            // Without stream search support, the search starts and ends at the given position.
            return position;
        }

        public boolean hasPresenceMap() {
            return false;
        }
        public Map<Integer, SizedBitSet> getSourceDataPresence(long position, long size,
                                                               int resolution) {
            return Collections.emptyMap();
        }
        public Map<Integer, SizedBitSet> getSourceDataPresence(Set<Integer> streamIDs, long position, long size,
                                                               int resolution) {
            return Collections.emptyMap();
        }
    }

    ITraceSearch makeTraceSearch(){
        // subclasses should return a search class
        //  which makes sense for their capture.
        return new DefaultTraceSearch();
    }

    public boolean getRequireUniqueStreamIDs() {
        return m_SourceManager.getRequireUniqueStreamIDs();
    }

    public void setRequireUniqueStreamIDs(boolean requireUniqueStreamIDs) {
        m_SourceManager.setRequireUniqueStreamIDs(requireUniqueStreamIDs);
    }

    public void removeTraceSource(ITraceSource source) {
        m_SourceManager.removeTraceSource(source);
    }

    public void removeTraceDevice(ITraceDevice dev) {
        m_ComponentManager.removeTraceDevice(dev);
    }

}
