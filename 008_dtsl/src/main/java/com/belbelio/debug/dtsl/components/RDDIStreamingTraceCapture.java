/*
 * Captures trace from one named sink of an RDDI streaming-trace interface, coordinating caller
 * threads and a dedicated read thread through a state machine held under the object's monitor.
 * connect() connects the interface, lists its sinks and turns the sink name into an index.
 * startTraceCapture() attaches the sink, submits data and event buffers keyed by the token each
 * submission returns, starts the sink and the read thread, then blocks until that thread leaves
 * STARTING. The read thread hands each completed buffer to processBuffer and resubmits it while
 * capture continues; an end-of-data buffer switches to DRAINING and stops the sink.
 * stopTraceCapture() flushes, waits for draining to end, joins the thread and detaches, with
 * wait/notify linking the threads throughout.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.debug.dtsl.trace.StreamingTraceEventJsonHelper;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.IStreamingTrace;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.RDDIStreamingTraceEventBuffer;
import com.belbelio.rddi.RDDIStreamingTraceEventType;
import com.belbelio.rddi.RDDIStreamingTraceSinkDetails;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses hook in through commitStaticConfig, commitRuntimeConfig, allocateAndSubmitBuffers,
 * processBuffer and the process and handle methods it dispatches to.
 */
public class RDDIStreamingTraceCapture extends ConnectableStreamingTraceCaptureBase {
	
	private static final Log s_Log = LogFactory.getLog(RDDIStreamingTraceCapture.class);
	
	// =============================================================================
	// Nested types

	enum State {
		/**
		 * isConnected() reports true for every state except this one.
		 */
		DISCONNECTED,
		CONNECTED,
		STARTING,
		/**
		 * Set by the read thread on entry to its loop, which releases startTraceCapture.
		 */
		CAPTURING,
		/**
		 * Set by stopTraceCapture; completed buffers are still processed and resubmitted.
		 */
		FLUSHING,
		/**
		 * Set when an end-of-data buffer arrives; buffers still pending are processed but not
		 * resubmitted.
		 */
		DRAINING,
		/**
		 * Normal end of the read loop, reached only from DRAINING.
		 */
		DRAINED,
		/**
		 * Set when the read thread ends with any Throwable, which also wakes a thread waiting on
		 * the state.
		 */
		FAILED,
	}
	
	// =============================================================================
	// Data

	protected final IStreamingTrace m_StreamingTrace;
	
	/**
	 * Filled by discoverSinks during connect, in interface index order, so a list position is the
	 * sink index passed back to the interface.
	 */
	private List<RDDIStreamingTraceSinkDetails> m_Sinks;

	private final String m_SinkName; 
	protected int m_SinkIndex; // Valid once connected
	private State m_State = State.DISCONNECTED;
	private Thread m_CaptureThread;
	/**
	 * Maps each submission token to its buffer; guarded by the monitor, emptiness drives
	 * waitForPendingBuffers, and it is cleared on detach.
	 */
	private final Map<Integer, RDDIStreamingTraceEventBuffer> m_pendingBuffers = new HashMap<Integer, RDDIStreamingTraceEventBuffer>(); 

	/**
	 * When true, preStart re-applies the runtime configuration; nothing in this class clears it.
	 */
	private boolean m_ConfigDirty;
	
	// Maximum time to wait for an event.
	private int m_EventTimeout = 1000;

	// =============================================================================
	// Constructors

	/**
	 * @param configuration
	 * @param name Unique name for the component
	 * @param sinkName Sink name or identifier, as given in the debug configuration file.
	 * @throws DTSLException 
	 */
	public RDDIStreamingTraceCapture(IConfiguration configuration, 
                                    String name,
                                    String sinkName)
	throws DTSLException
	{
		super(configuration, name);
		
		m_StreamingTrace = configuration.getRDDI().getStreamingTrace();
		m_SinkName = sinkName;
	}
	
	/**
	 * @param configuration
	 * @param name Unique name for the component
	 * @param sinkName Sink name or identifier, as given in the debug configuration file.
	 * @throws DTSLException 
	 */
	public RDDIStreamingTraceCapture(IConfiguration configuration, 
	                                 IStreamingTrace trace,
	                                 String name,
	                                 String sinkName) 
	throws DTSLException
	{
		super(configuration, name);
		
		m_StreamingTrace = trace;
		m_SinkName = sinkName;
	}
	
	public String getSinkName() { return m_SinkName; }
	public IStreamingTrace getRDDIStreamingTrace() { return m_StreamingTrace; }

	// =============================================================================
	// Overrides of ComponentBase methods

	@Override
	public synchronized void connect() throws DTSLException {
		try {
			// Connecting is allowed only from DISCONNECTED, so a second connect fails without
			// touching the interface.
			if (m_State != State.DISCONNECTED) throw new DTSLException(Messages.ALREADY_CONNECTED.format(getName()));
			m_StreamingTrace.connect();
			try {
				discoverSinks();
				// Throws DTSLException when no sink matches, which the catch below turns into a
				// full rollback.
				m_SinkIndex = findSinkByName(m_SinkName);
				// Becomes CONNECTED before the commit hooks run, so a failing hook still passes
				// through the rollback that returns to DISCONNECTED.
				setState(State.CONNECTED);
				commitStaticConfig();
				commitRuntimeConfig();
			} catch (Exception e) {
				// Rollback: a failure while disconnecting is only logged, so the original
				// exception is the one that propagates.
				setState(State.DISCONNECTED);
				try {
					m_StreamingTrace.disconnect();
				} catch (RDDIException e2) {
					s_Log.error(NativeLayer.wrapRDDIException(e2));
				}
				throw e;
			}
		} catch (RDDIException e) { 
			// Wraps RDDI errors from the interface connect or rethrown from the inner block;
			// DTSLExceptions pass through unchanged.
			throw new DTSLException(Messages.CONNECTION_FAILED.format(getName()),
		                           NativeLayer.wrapRDDIException(e));
		}
			
		// Reached only when every step above succeeded.
		super.connect();
	}
	
	/**
	 * Called from {@link #connect()} to change the static configuration (i.e. stuff that has to be set before the trace sink is attached).
	 * 
	 * @throws DTSLException
	 */
	protected void commitStaticConfig() throws DTSLException {
		
	}
	
	/**
	 * Called from {@link #connect()} to change the runtime configuration (stuff that can be set later);
	 * @throws DTSLException
	 */
	protected void commitRuntimeConfig() throws DTSLException {
		
	}

	/**
	 * Writes to the sink at m_SinkIndex, so it is meaningful only once connect has resolved the
	 * sink, as it has when the commit hooks run.
	 */
	protected void setConfigItem(String name, String value) throws DTSLException {
		try {
			m_StreamingTrace.setConfigItem(m_SinkIndex, name, value);
		}
		catch (RDDIException e) { 
			throw new DTSLException(Messages.DSTREAM_CONFIGURATION_FAILED.format(getName(), name, value),
		                           NativeLayer.wrapRDDIException(e));
		}
	}

	
	private void discoverSinks() throws RDDIException {
		final int numSinks = m_StreamingTrace.getSinkCount();
		m_Sinks = new ArrayList<RDDIStreamingTraceSinkDetails>(numSinks);
		for (int i = 0; i < numSinks; i++) {
			RDDIStreamingTraceSinkDetails sinkInfo = m_StreamingTrace.getSinkDetails(i);
			m_Sinks.add(sinkInfo);
		}
	}

	private int findSinkByName(String name) throws DTSLException {
		for (int i = 0; i < m_Sinks.size(); i++) {
			// Exact, case-sensitive match; the first sink with the name wins.
			if (m_Sinks.get(i).getName().equals(name)) return i;
		}
		throw new DTSLException(Messages.UNKNOWN_STREAMING_TRACE_SINK.format(name));
	}

	@Override
	public synchronized void disconnect() {
		try {
			// Only an active capture is stopped first; any other state goes straight to
			// disconnecting.
			if (State.CAPTURING.equals(m_State)) stopTraceCapture(); 
			setState(State.DISCONNECTED);   
			m_StreamingTrace.disconnect();
		}
		catch (DTSLException e) {
			// Failures are logged rather than thrown, so super.disconnect() still runs.
			s_Log.error(new DTSLException(Messages.DISCONNECT_FAILED.format(getName()), e));
		}
		catch (RDDIException e) { 
			s_Log.error(new DTSLException(Messages.DISCONNECT_FAILED.format(getName()),
			                            NativeLayer.wrapRDDIException(e)));
		}
			
		super.disconnect();
	}

	@Override
	public synchronized boolean isConnected() {
		if (m_State != State.DISCONNECTED) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void preStart() throws DTSLException {
		if (m_ConfigDirty) commitRuntimeConfig();
		
		super.preStart();
	}

	// =============================================================================
	// CS trace sink control & configuration

	@Override
	protected void startTraceCapture() throws DTSLException {
		// Set before the thread exists so the wait below cannot miss the thread's change to
		// CAPTURING or FAILED.
		setState(State.STARTING);
		
		startSink();

		startCaptureThread();
		waitForStateNotEqual(State.STARTING);
	}

	private synchronized void startSink() throws DTSLException {
		try {
			// If attaching fails there is nothing to undo yet.
			m_StreamingTrace.attach(m_SinkIndex);
		} catch (RDDIException e) {
			throw new DTSLException(Messages.STREAMING_TRACE_ATTACH_FAILED.format(getFullSinkName()), 
			                       NativeLayer.wrapRDDIException(e));
		}

		try {
			// Buffers must be queued before the sink starts; if either step fails the sink is
			// detached again.
			allocateAndSubmitBuffers();
			m_StreamingTrace.start(m_SinkIndex);
		} catch (RDDIException e) {
			try {
				m_StreamingTrace.detach(m_SinkIndex);
			} catch (RDDIException e2) {
				s_Log.error(NativeLayer.wrapRDDIException(e2));
			}
			
			throw new DTSLException(Messages.STREAMING_TRACE_START_FAILED.format(getFullSinkName()), 
					                NativeLayer.wrapRDDIException(e));
		}
	}

	/**
	 * Allocate and arm the sink's buffers for capture.
	 * @throws RDDIException 
	 */
	protected void allocateAndSubmitBuffers() throws RDDIException {
		RDDIStreamingTraceEventBuffer buffer;
		
		// Counts and sizes come from the sink details read at connect; for example 4 data and 2
		// event buffers leave 6 entries in m_pendingBuffers.
		int numDataBuffers = m_Sinks.get(m_SinkIndex).getDataBufferCount();
		int dataBufferSize = m_Sinks.get(m_SinkIndex).getDataBufferSize();
		for (int i = 0; i < numDataBuffers; i++) {
			buffer = m_StreamingTrace.allocateEventBuffer(dataBufferSize);
			submitBuffer(buffer, RDDIStreamingTraceEventType.RDDI_STREAMING_TRACE_EVENT_TYPE_DATA);
		}

		int numEventBuffers = m_Sinks.get(m_SinkIndex).getEventBufferCount();
		int eventBufferSize = m_Sinks.get(m_SinkIndex).getEventBufferSize();
		for (int i = 0; i < numEventBuffers; i++) {
			buffer = m_StreamingTrace.allocateEventBuffer(eventBufferSize);
			submitBuffer(buffer, RDDIStreamingTraceEventType.RDDI_STREAMING_TRACE_EVENT_TYPE_EVENT);
		}
	}
	
	private void submitBuffer(RDDIStreamingTraceEventBuffer buffer, RDDIStreamingTraceEventType bufferType) throws RDDIException {
        // The token returned here is what waitForEvent later reports when the buffer completes; a
        // repeated token replaces the earlier map entry.
        int token = m_StreamingTrace.submitEventBuffer(m_SinkIndex, bufferType, buffer);
		m_pendingBuffers.put(token, buffer);
	}
	
	private void startCaptureThread() {
		// doCapture runs on its own thread, named after the full sink name.
		final Runnable r = IStreamingTraceCapture.loggingRunnableWrapper(() -> { doCapture(); }, s_Log);
		final String n = "Streaming trace " + getFullSinkName() + " read thread";
		m_CaptureThread = new Thread(r, n);
		m_CaptureThread.start();
	}
	
	@Override
	public void stopTraceCapture() throws DTSLException {
		try {
			// Only a running capture moves to FLUSHING, but the flush request is sent in every
			// case.
			if (State.CAPTURING.equals(m_State)) setState(State.FLUSHING);
			m_StreamingTrace.flush(m_SinkIndex);
			// Blocks until the read thread reaches DRAINED or FAILED, or the state otherwise
			// leaves FLUSHING and DRAINING.
			waitForStateNotEqual(State.FLUSHING, State.DRAINING);
			stopCaptureThread();
		}
		catch (RDDIException e) {
			throw new DTSLException(Messages.STREAMING_TRACE_STOP_FAILED.format(getFullSinkName()), 
					                NativeLayer.wrapRDDIException(e));
		}
		finally {
			// Detaching runs even when the flush or the wait fails.
			detachSink();
		}
	}

	/** 
	 * <p>Called from {@link #stopTraceCapture()} to detach the sink, drop the pending
	 * buffers and return to the connected state.</p> 
	 */
	protected synchronized void detachSink() throws DTSLException { 
		try { 
			m_StreamingTrace.detach(m_SinkIndex); 
		} 
		catch (RDDIException e) { 
			throw new DTSLException(Messages.STREAMING_TRACE_STOP_FAILED.format(getFullSinkName()), 
                                    NativeLayer.wrapRDDIException(e)); 
		}
		finally {
			// Pending buffers are dropped even if detach fails, but the state returns to CONNECTED
			// only after a successful detach.
			m_pendingBuffers.clear(); 
		}
		
		// The notify inside setState wakes the read thread, whose waitForPendingBuffers then sees
		// CONNECTED and returns false.
		setState(State.CONNECTED); 
	}	
	
	private void stopCaptureThread() {
		if (m_CaptureThread != null) {
			try {
				// TODO: what if the thread doesn't stop in time?
				m_CaptureThread.join(500);
			} catch (InterruptedException e) {
				s_Log.warn(Messages.ERROR_STOPPING_THREAD.format(m_CaptureThread.getName()), e);
			}
			m_CaptureThread = null;
		}
	}
	
	/**
	 * Read the trace sink to completion, decoding its content 
	 */
	protected void doCapture() throws DTSLException {
		try {
			captureLoop();
		}
		catch (Throwable t) {
			synchronized (this) {
				// Holding the monitor is required for the notify in setState; the throwable is
				// then rethrown to the thread wrapper.
				setState(State.FAILED);
			}
			throw t;
		}
	}

	private void captureLoop() throws DTSLException {
		synchronized (this) {
			setState(State.CAPTURING);
		}
		
		try {
			// Pump out buffers until we get a buffer with an event status ...  
			while (waitForPendingBuffers()) {

				int token;

				try {
					// Waits at most m_EventTimeout milliseconds; a token of -1 is skipped and the
					// loop checks the state again.
					token = m_StreamingTrace.waitForEvent(m_SinkIndex, m_EventTimeout);
					
					if (token != -1) completeBuffer(token);

				} catch (RDDIException e) {
					// Any other RDDI error leaves the loop and is wrapped below as a capture
					// failure.
					if (e.getError() != 516) throw e;
					
					// Error 516 is not fatal: go round the loop again
				}
			}
			
			// Normal termination here
			synchronized (this) {
				// Only a drain ends in DRAINED; if the loop stopped because detach set CONNECTED,
				// the state is left as it is.
				if (State.DRAINING.equals(m_State)) {
					setState(State.DRAINED);
				}
			}
		} catch (InterruptedException e) {
			// Interrupted, just return 
		}
		catch (RDDIException e) {
			throw new DTSLException(Messages.STREAMING_TRACE_CAPTURE_FAILED.format(getFullSinkName()),
			                        NativeLayer.wrapRDDIException(e));
		}
	}

	/**
	 * Called from {@link #doCapture} to decide whether we should wait for more buffers. Will return false when detach is called.
	 * @throws InterruptedException
	 */
	synchronized boolean waitForPendingBuffers() throws InterruptedException {
		while (m_pendingBuffers.isEmpty() && (State.CAPTURING.equals(m_State) || State.FLUSHING.equals(m_State))) wait();

		// In CAPTURING or FLUSHING the wait above guarantees pending buffers, so the loop
		// continues; in DRAINING it continues until the last pending buffer completes, then stops.
		switch (m_State) {
		case  FLUSHING:
		case  CAPTURING: return true;
		case DRAINING: return !m_pendingBuffers.isEmpty();
		default: return false;
		}
	}
	
	private synchronized void completeBuffer(int token) throws RDDIException, DTSLException {
		// A token with no pending buffer, including one already removed by detach, is ignored.
		RDDIStreamingTraceEventBuffer buf = m_pendingBuffers.remove(token);
        if (buf != null) {
			RDDIStreamingTraceEventType bufferType = RDDIStreamingTraceEventType.RDDI_STREAMING_TRACE_EVENT_TYPE_NONE;

			boolean process = true;
			switch (buf.getType())
            {
			case RDDI_STREAMING_TRACE_EVENT_TYPE_EVENT:
				bufferType = RDDIStreamingTraceEventType.RDDI_STREAMING_TRACE_EVENT_TYPE_EVENT;
				break;

			case RDDI_STREAMING_TRACE_EVENT_TYPE_DATA:
				bufferType = RDDIStreamingTraceEventType.RDDI_STREAMING_TRACE_EVENT_TYPE_DATA;
				break;

			case RDDI_STREAMING_TRACE_EVENT_TYPE_END_OF_DATA:
				// Assigned directly without notify; the buffer is neither processed nor
				// resubmitted, and the sink is stopped.
				m_State = State.DRAINING;
				m_StreamingTrace.stop(m_SinkIndex);
				process = false;
				
				break;
				
			default:
				// Do nothing
				break;
			}
			
			if (process) {
				processBuffer (buf);
			}
			
			// Only data and event buffers are resubmitted, and only while CAPTURING or FLUSHING,
			// so during DRAINING the map shrinks to empty and the loop ends.
			if (!RDDIStreamingTraceEventType.RDDI_STREAMING_TRACE_EVENT_TYPE_NONE.equals(bufferType) && 
			        (State.CAPTURING.equals(m_State) || State.FLUSHING.equals(m_State))) {
				submitBuffer(buf, bufferType);
			}
        }
	}

	/**
	 * Override to decode the contents of the buffer
	 * 
	 * @param buf
	 * @throws DTSLException 
	 */
	protected void processBuffer(RDDIStreamingTraceEventBuffer buf) throws DTSLException {
		// Read-only view of the used part of the buffer
		final ByteBuffer bb = buf.getBuffer().asReadOnlyBuffer();
		// The read-only view has its own position and limit, so it covers bytes 0 to getUsed()
		// without changing the buffer being resubmitted.
		bb.position(0);
		bb.limit(buf.getUsed());
		
		// Error buffers go to processError and unknown types to processCustomEvent; NONE is
		// ignored.
		switch (buf.getType())
        {
			case RDDI_STREAMING_TRACE_EVENT_TYPE_NONE:
				break;

			case RDDI_STREAMING_TRACE_EVENT_TYPE_EVENT:
				processEvent(bb);
				break;
			case RDDI_STREAMING_TRACE_EVENT_TYPE_ERROR:
				processError(bb);
				break;
			case RDDI_STREAMING_TRACE_EVENT_TYPE_DATA:
				processDataBuffer(bb);
				break;
			default:
				processCustomEvent(bb);
				break;
		}
	}
	
	protected void processEvent(ByteBuffer buf) throws DTSLException {
		final byte[] msgBuf = new byte[buf.remaining()];
		buf.get(msgBuf);
		// Decoded with the platform default charset.
		String jsonStr = new String(msgBuf);
		
		try{
			// Any exception while decoding is wrapped with the JSON text; a type matching none of
			// the four cases falls through to the throw at the end.
			StreamingTraceEventJsonHelper.StreamingTraceEventType type = StreamingTraceEventJsonHelper.determineEventType(jsonStr);
			
			if (type.equals(StreamingTraceEventJsonHelper.StreamingTraceEventType.STREAMING_TRACE_MESSAGE)){
				IStreamingTraceListener.StreamingTraceMessage stMsg = StreamingTraceEventJsonHelper.decodeStreamingTraceMessage(jsonStr);
				
				handleStreamingTraceMessage(stMsg);
				return;
			}
			if (type.equals(StreamingTraceEventJsonHelper.StreamingTraceEventType.BUFFER_FILL_UPDATE)){
				IStreamingTraceListener.BufferFillUpdate bfUpdate = StreamingTraceEventJsonHelper.decodeBufferFillUpdate(jsonStr);
				
				handleBufferFillUpdate(bfUpdate);
				return;
			}
			
			if (type.equals(StreamingTraceEventJsonHelper.StreamingTraceEventType.TRIGGER_POSITION)){
				final long tp = StreamingTraceEventJsonHelper.decodeTriggerPosition(jsonStr);
				setTriggerPosition(tp);
				return;
			}
			
			if (type.equals(StreamingTraceEventJsonHelper.StreamingTraceEventType.TRIGGER_RUN_LENGTH_DONE)){
				notifyAllListenersTriggerRunLengthDone();
				return;
			}
		}catch (Throwable t){
			throw new DTSLException(Messages.UNRECOGNISED_STREAMING_TRACE_EVENT.format(jsonStr), t);
		}
		
		// If we weren't able to match it in above, throw an error...
		throw new DTSLException(Messages.UNRECOGNISED_STREAMING_TRACE_EVENT.format(jsonStr));
	}
	
	private void handleStreamingTraceMessage(IStreamingTraceListener.StreamingTraceMessage stMsg){
		// For example id 7 with message "lost sync" gives "7 : lost sync".
		final String compositeMsg = String.valueOf(stMsg.id) + " : " + stMsg.message;
		
		// Other levels are only forwarded to listeners; ERROR is logged as an exception object.
		switch (stMsg.level){
		case INFO:
			s_Log.info(Messages.RDDI_STREAMING_TRACE_MESSAGE_HOLDER.format(compositeMsg));
			break;
		case WARNING:
			s_Log.warn(Messages.RDDI_STREAMING_TRACE_MESSAGE_HOLDER.format(compositeMsg));
			break;
		case ERROR:
			s_Log.error(new DTSLException(compositeMsg));
			break;
		}
		
		notifyAllListeners(stMsg);
	}
	
	/**
	 * Override to specially handle all trace error events
	 * 
	 * @param buf
	 */
	protected void processError(ByteBuffer buf) throws DTSLException {
		
	}

	/**
	 * Override to handle other special event types (see {@link RDDIStreamingTraceEventType}).
	 * @param buf
	 */
	protected void processCustomEvent(ByteBuffer buf) {
		
	}

	/**
	 * Override to do special handling of buffer fill updates. 
	 * @param bfUpdate
	 */
	protected void handleBufferFillUpdate(IStreamingTraceListener.BufferFillUpdate bfUpdate) { 
		
	}
	
	// =============================================================================
	// Helpers 

	protected synchronized void setState(State state) {
		m_State = state;
		// Wakes one thread waiting on this monitor; every caller holds the monitor because the
		// method is synchronized.
		notify();
	}

	private synchronized State waitForStateNotEqual(State... states) {
		try {
			// Returns once the state is none of the given states; an interrupt returns the current
			// state early.
			while (Arrays.asList(states).contains(m_State)) {
				wait();
			}
		} catch (InterruptedException e) {
			// Just return
		}
		return m_State;
	}
    
	protected String getFullSinkName() {
		// For example component "capture" with sink "sinkA" gives "capture:sinkA".
		return getName() + ":" + m_SinkName;
	}
	
	void setEventTimeout(int timeout) {
		// Milliseconds per waitForEvent call in the read loop.
		m_EventTimeout = timeout;
	}
	
	protected void setConfigDirty(boolean configDirty) {
		// Read by preStart, which re-applies the runtime configuration when this is true.
		m_ConfigDirty = configDirty;
	}
}
