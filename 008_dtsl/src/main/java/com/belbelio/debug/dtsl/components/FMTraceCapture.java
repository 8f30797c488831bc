package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceGenericStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.interfaces.TraceDataFormat;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.rddi.ITrace;
import com.belbelio.rddi.ITraceCallback;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.TraceDataEvent;
import com.belbelio.rddi.TraceDataFailureEvent;
import com.belbelio.rddi.TraceEvent;
import com.belbelio.rddi.TraceOpaqueStatusEvent;
import com.belbelio.rddi.TraceStatusEvent;
import com.belbelio.util.HexNumberHelper;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Supports trace capture using a RemoteView protocol
 */
@Deprecated
public class FMTraceCapture extends ConnectableTraceCaptureBase {

	/**
	 * Key name for the metadata entry giving the number of bits per record.
	 */
	static final String METADATA_DSTREAM_BITS_PER_RECORD = "bitsPerRecord";
	
	/** This is intended to support setting any trace configuration value
	 *  Only use if there is no other way though
	 */
	private Map<String, String> options = new HashMap<String, String>();
	
	/**
	 * Constructor
	 * 
	 * @param configuration The configuration that we are created in.
	 * @param name The name of the component
	 * @param port The remote view port number
	 * @throws DTSLException
	 * 
	 * Note that this table uses its own protocol instead of using a connection based model
	 */
	public FMTraceCapture(IConfiguration configuration, String name, int port) throws DTSLException {
		super(configuration, name);
		m_Trace = configuration.getTrace();
		m_PortNumber = port;
	}
		
	/** This method should be called before connecting the trace table to set the remote
	 * view port to be used
	 * 
	 * @param portNo - Port number for remote view
	 */
	public void setPort(int portNo) {
		m_PortNumber = portNo;
	}
	
	/** This method should be called before connecting the trace table if the trace server
	 * is running on a remote machine. The default is local host.
	 * 
	 * @param host - Host name or ip address for the machine where the trace server is running
	 */
	public void setHostName(String host) {
		m_hostName = host;
	}
	
	/** This method is provided to support configuration items which are not in the
	 * DTSL, although this not the preferred way to do this.
	 * 
	 * @param name
	 * @param value
	 */
	public void setTraceOption(String name, String value) {
		options.put(name, value);
	}	

	/**
	 * Connects to the target trace system. Once connected it will not be possible to
	 * substitute or remove receivers until the object has been disconnected again.
	 * 
	 * @throws DTSLException If the command fails for any reason
	 */
	@Override
	public void connect() throws DTSLException {
		boolean opened = false;
		try {
			
			synchronized (this) {
					
				// 65535 is the "not connected" handle, so a second connect without a disconnect is
				// refused.
				if (m_TraceConn != 65535) {
					throw new DTSLException(Messages.TRACE_CAPTURE_ALREADY_CONNECTED.format(getName()));
				}
				opened = true;
	
				try {
					m_TraceConn = m_Trace.connect();
					
					// Set up callback + configuration
	
					m_Trace.registerCallback(m_TraceConn, m_Callback);
					
					m_Trace.setConfigItem(m_TraceConn,CFG_PORT_NUMBER, Integer.toString(m_PortNumber));
					m_Trace.setConfigItem(m_TraceConn,CFG_HOST_NAME, m_hostName);				
					// Only sent here, so a capture size changed later reaches the server on the
					// next connect only.
					m_Trace.setConfigItem(m_TraceConn, CFG_BUFFER_SIZE,
							Long.toString(m_CaptureBlocks));
	
					// Get trace state
	
					setInitialStatus(m_Trace.getStatus(m_TraceConn));
	
					// Check block size
	
					if (FM_BLOCK_SIZE != m_Trace.getBlockSize(m_TraceConn)) {
						throw new DTSLException("RDDI Block size error");
					}
					
					// override with any other settings a user might want to make
					
					for(String key : options.keySet()) {
						// Applied after the built-in items so a user option with the same name
						// takes precedence.
						m_Trace.setConfigItem(m_TraceConn, key, options.get(key));
					}
	
					// This needs to be started before we get enabled or we will miss callbacks
					m_EventHandler.start();
					
					Collection<ITraceSource> sources = this.getTraceSources();
					for (ITraceSource element : sources) {
						if (element instanceof FMTraceSource) {
							FMTraceSource source = (FMTraceSource) element;
							// Sources need the same handle to configure themselves on this
							// connection.
							source.setConnectionHandle(m_TraceConn);
						}
					}
					
				} catch (RDDIException exc) {
					throw new DTSLException(Messages.CONNECTION_FAILED.format(getName()),
							NativeLayer.wrapRDDIException(exc));
				}
	
				// Throws if no trace mode was set; the outer catch then disconnects.
				commitStaticConfig();
				commitRuntimeConfig();
				
				// Derives block count, trigger and wrap state from the status fetched above.
				updateCaptureState();
				
				if(getClearOnConnect()) {
					try {
						// Starting clears the buffer; the start/stop pair is used only for that
						// side effect.
						this.startTraceCapture();
						this.stopTraceCapture();
						m_Trace.reset(m_TraceConn);
					} catch (RDDIException exc) {
						// ignore error due to trace not being active
					} catch (DTSLException exc) {
						// ignore error due to trace not being active
					}
					// Resets the cached status to idle so no stale data or trigger is reported.
					clearTrace();
				}
			}
		}
		catch (DTSLException exc) {
			// Releases whatever was set up (event thread, handle) before rethrowing, unless the
			// failure was the already-connected check.
			if (opened)
				disconnect();
			throw exc;
		}
		// Reached only after local connection succeeded, and outside this object's lock.
		super.connect();
	}
	
	/**
	 * Disconnect from the target. Cannot throw any errors, reports errors by other means.
	 */
	@Override
	public void disconnect() {
		
		// The event thread stops before the handle is released, so no status event is handled
		// against a closed connection.
		m_EventHandler.stop();
		
		doDisconnect();
		
		super.disconnect();		
	}
	
	/**
	 * @return The RDDI Trace interface that the trace capture component is connected to
	 */
	public ITrace getRDDITraceInterface() {
		return m_Trace;
	}
	
	/**
	 * @return The RDDI connection handle to the trace subsystem.
	 */
	public int getRDDITraceHandle() {
		return m_TraceConn;
	}
	
	/**
	 * Disconnect from the target. Cannot throw any errors, reports errors by other means.
	 */
	private synchronized void doDisconnect() {

		try {
			if (m_TraceConn != 65535) {
				m_Trace.disconnect(m_TraceConn);
			}
		} catch (RDDIException exc) {
			// Ignore
		}
		// Reset even if the native disconnect failed, so isConnected reports false afterwards.
		m_TraceConn = 65535;
	}
		
	/**
	 * @return True if the component is connected to the target.
	 */
	@Override
	public synchronized boolean isConnected() {
		if (m_TraceConn != 65535) {
			return true;
		}
		return false;
	}

	/**
	 * This dummy implementation does nothing.
	 */
	@Override
	public synchronized void postConnect() throws DTSLException {
	}

	/**
	 * This dummy implementation does nothing.
	 */
	@Override
	public synchronized void preDisconnect() throws DTSLException {
	}

	/**
	 * Connections to RemoteView trace server do not have persistent trace
	 */
	@Override
	public boolean hasPersistentTrace() {
		return false;
	}
	
	
	/**
	 * Handle changes of configuration while not running
	 */
	@Override
	protected void preStart() throws DTSLException {
		// Dirty after a change to wrap or post-trigger size; otherwise the server already holds
		// the values.
		if (m_ConfigDirty) {
			commitRuntimeConfig();
		}
		super.preStart();
	}

	/**
	 * Starts trace capture.
	 */
	@Override
	protected synchronized void startTraceCapture() throws DTSLException {

		// Start the capture

		try {
			m_Trace.start(m_TraceConn);
		} catch (RDDIException exc) {
			throw new DTSLException(Messages.CAPTURE_START_FAILED,
					NativeLayer.wrapRDDIException(exc));
		}

		try {
			// Returns at once; start is not confirmed by a status event.
			waitForTraceStart();
		} catch (InterruptedException exc) {
			throw new DTSLException(Messages.CAPTURE_START_FAILED, exc);
		} catch (DTSLException exc) {
			throw new DTSLException(Messages.CAPTURE_START_FAILED, exc);
		} 
	}
	
	/**
	 * Stops trace capture and waits for the capture activity to completely stop.
	 * 
	 * @throws DTSLException if the operation fails.
	 */
	@Override
	protected synchronized void stopTraceCapture() throws DTSLException {

		// Stop the capture

		try {
			m_Trace.stop(m_TraceConn);
		} catch (RDDIException exc) {
			throw new DTSLException(Messages.CAPTURE_STOP_FAILED,
					NativeLayer.wrapRDDIException(exc));
		}

		// Wait for the target to tell us it has stopped

		try {
			// Stops handleStatusEvent from treating this requested stop as an unsolicited one and
			// calling stopCapture and notifyTraceStopped again; cleared in finally even on
			// timeout.
			waitingForTraceStop = true;
			// Waits on this object's monitor, which releases it so the event thread can update
			// m_LastStatus.
			waitForTraceStop();
		} catch (InterruptedException exc) {
			throw new DTSLException(Messages.CAPTURE_STOP_FAILED, exc);
		} catch (DTSLException exc) {
			throw new DTSLException(Messages.CAPTURE_STOP_FAILED, exc);
		} finally {
			waitingForTraceStop = false;
		}

		updateCaptureState();
	}

	/**
	 * Query the interface to find the state of the currently held data
	 * 
	 * @throws DTSLException if the operation fails.
	 */
	private void updateCaptureState() throws DTSLException {
		
		// Uses the status cached from events; no status query is sent.
		int status = getLastStatus();

		if ((status & 0x100) != 0) {
			try {
				// The value returned is treated as the index of the last block, e.g. 4095 gives
				// 4096 blocks.
				m_BlocksCaptured = (int) m_Trace.locateEndOfData(m_TraceConn) + 1;
			} catch (RDDIException exc) {
				throw new DTSLException(Messages.CAPTURE_STOP_FAILED,
						NativeLayer.wrapRDDIException(exc));
			}
		} else {
			m_BlocksCaptured = 0;
		}

		if ((status & 1) != 0) {
			try {
				long lowerBound[] = new long[1];
				long upperBound[] = new long[1];
				m_Trace.locateTrigger(m_TraceConn, lowerBound, upperBound);
				// Only the lower bound of the trigger location is kept.
				m_TriggerBlock = (int)lowerBound[0];
			} catch (RDDIException exc) {
				throw new DTSLException(Messages.CAPTURE_STOP_FAILED,
						NativeLayer.wrapRDDIException(exc));
			}
		} else {
			m_TriggerBlock = -1;
		}

		m_BufferWrapped = (status & 4) != 0 ? true : false;
		
		m_StopReason = ITraceListener.StopReason.CLIENT_REQUEST;
		
		// A trigger takes precedence over a full buffer; with neither, the stop is taken as a
		// client request.
		if ((status & 1) != 0) {
			m_StopReason = ITraceListener.StopReason.TRIGGER;
		} else if ((status & 0x200000) != 0) {
			m_StopReason = ITraceListener.StopReason.BUFFER_FULL;
		}
	}

	/*-- ITraceBuffer --*/

	@Override
	public synchronized long getMaxCaptureSize() {
		// The long cast keeps the product from overflowing int.
		return m_CaptureBlocks * (long) FM_BLOCK_SIZE;
	}

	@Override
	public synchronized long setMaxCaptureSize(long size) throws DTSLException {
		if (size < 0) {
			throw new DTSLException(
					Messages.INVALID_CAPTURE_SIZE.format(HexNumberHelper
							.toHexString(size)));
		}

		// Truncates to whole blocks, e.g. 1000 bytes gives 3 blocks and returns 768.
		m_CaptureBlocks = (int) (size / FM_BLOCK_SIZE);

		return (m_CaptureBlocks * (long) FM_BLOCK_SIZE);
	}

	@Override
	public synchronized int getPostTriggerCaptureSize() {
		return m_PostTriggerCaptureSize;
	}

	@Override
	public synchronized void setPostTriggerCaptureSize(int newSize) {
		// Value is a percentage; -1 means do not stop after a trigger.
		if (newSize >= 100) {
			throw new IndexOutOfBoundsException();
		}
		m_PostTriggerCaptureSize = newSize;
		m_ConfigDirty = true;
	}

	@Override
	public synchronized long getCaptureSize() throws DTSLException {
		updateCaptureState();
		return getTraceDataAvailable();
	}
	
	@Override
	public synchronized long getNewCaptureSize() throws DTSLException {
		return getCaptureSize();
	}

	@Override
	public synchronized boolean hasWrapped() throws DTSLException {
		updateCaptureState();
		// Wrapped either when more blocks were written than the buffer holds or when status bit 4
		// is set.
		if (m_BlocksCaptured > m_CaptureBlocks || m_BufferWrapped) {
			return true;
		}
		return false;
	}

	@Override
	public synchronized void clearTrace() throws DTSLException {
		checkNotActive();
		// Cached status becomes idle only, so updateCaptureState reports no data and no trigger.
		m_LastStatus = 2;
		
		// Starting trace does a clear
		
		updateCaptureState();
		notifyTraceCleared();
	}

	@Override
	public synchronized long getTriggerPosition() throws DTSLException {
		checkNotActive();

		if (m_TriggerBlock == -1) {
			return -1;
		}

		// Byte offset of the trigger block, e.g. block 10 gives 2560.
		return m_TriggerBlock * (long) FM_BLOCK_SIZE;
	}

	public synchronized void setWrapOnFull(boolean state) throws DTSLException {
		m_WrapOnFull = state;
		m_ConfigDirty = true;
		// Also recorded as an option so it is reapplied on the next connect.
		if(state) {
			this.setTraceOption(CFG_WRAP_ON_FULL, CFG_ON);
		} else {
			this.setTraceOption(CFG_WRAP_ON_FULL, CFG_OFF);
		}
	}

	public synchronized boolean getWrapOnFull() {
		return m_WrapOnFull;
	}

	/**
	 * Must specify trace mode before connect
	 * @param traceMode the trace mode to use
	 * @throws DTSLException
	 */
	public synchronized void setTraceMode(TraceMode traceMode) throws DTSLException {
		m_TraceMode = traceMode;
	}

	/**
	 * Returns the selected trace mode
	 * 
	 * @return The trace mode
	 */
	public synchronized TraceMode getTraceMode() {
		return m_TraceMode;
	}

	/**
	 * Set up static configuration items. This is only done during connection.
	 * @throws DTSLException
	 */
	private void commitStaticConfig() throws DTSLException {
		
		// The trace mode must be chosen before connect; there is no default.
		if(m_TraceMode == null) {
			throw new DTSLException(Messages.TRACE_MODE_NOT_SET);
		}
		
		setConfigItem(CFG_TRACE_MODE, m_TraceMode.toString());
	}

	/**
	 * Handle configuration that can happen after connection
	 * 
	 * @throws DTSLException
	 */
	private void commitRuntimeConfig() throws DTSLException {

		setConfigItem(CFG_WRAP_ON_FULL, m_WrapOnFull);
				
		// -1 disables stop-after-trigger entirely.
		if (m_PostTriggerCaptureSize == -1) {
			setConfigItem(CFG_STOP_AFTER_TRIGGER, "False");
			setConfigItem(CFG_TRIGGER_RUN_LENGTH, 0);
		} else {
			setConfigItem(CFG_STOP_AFTER_TRIGGER, "True");
			// Run length is in blocks, e.g. 25% of 4096 blocks gives 1024.
			long runLength = (m_PostTriggerCaptureSize * m_CaptureBlocks) / 100;
			
			setConfigItem(CFG_TRIGGER_RUN_LENGTH, runLength);
		}

		m_ConfigDirty = false;
	}

	/**
	 * Set a configuration item;
	 */
	private void setConfigItem(String name, boolean val) throws DTSLException {
		// Booleans are sent as "True" or "False".
		setConfigItem(name, val ? "True" : "False");
	}

	/**
	 * Set a configuration item;
	 */
	private void setConfigItem(String name, long val) throws DTSLException {
		setConfigItem(name, Long.toString(val, 10));
	}

	/**
	 * Set a configuration item;
	 */
	private void setConfigItem(String name, int val) throws DTSLException {
		setConfigItem(name, Integer.toString(val, 10));
	}

	/**
	 * Set a configuration item, all configuration items go through this method.
	 */
	private void setConfigItem(String name, String val) throws DTSLException {

		try {
			// Sent on the current handle; every setConfigItem overload ends here.
			m_Trace.setConfigItem(m_TraceConn, name, val);
		} catch (RDDIException exc) {
			throw new DTSLException(
					Messages.DSTREAM_CONFIGURATION_FAILED.format(getName(),
							name, val), NativeLayer.wrapRDDIException(exc));
		}
	}
	
	/**
	 * Set a configuration item from outside this class.
	 */
	public synchronized void setTraceConfigItem(String name, String val) throws DTSLException {
			setConfigItem(name, val);
	}

	/* ITraceBuffer end */

	/*-- ConnectableTraceCaptureBase --*/

	/**
	 * @return The amount of data held in the trace buffer.
	 */
	@Override
	protected long getTraceDataAvailable() {
		
		// A wrapped buffer can report more blocks than it holds, so only up to the buffer size can
		// be read.
		int transfferableBlocks = Math.min(m_BlocksCaptured, m_CaptureBlocks);
		return transfferableBlocks * (long) FM_BLOCK_SIZE;
	}

	/**
	 * @param buffers
	 * @param readPosition
	 * @param readSize
	 * @return The data pipeline to handle the data
	 */
	@Override
	protected synchronized DataPipeline makeDataPipeline(
			Map<Integer, ByteBuffer> buffers, long readPosition, long readSize)
			throws DTSLException {

		// stream ids: -1 raw, 0 captured, -2 exporter sync
		boolean rawConnected = buffers.containsKey(-1);
		boolean capturedConnected = buffers
				.containsKey(0);
		boolean exportConnected = buffers
				.containsKey(-2);

		int transfferableBlocks = Math.min(m_BlocksCaptured, m_CaptureBlocks);
		long bytesCaptured = transfferableBlocks * (long) FM_BLOCK_SIZE;

		DataPipeline pipeline = null;

		// Any of streams -1, 0 or -2 gets the raw block pipeline; otherwise frames are decoded by
		// the fast model pipeline.
		if (rawConnected || capturedConnected || exportConnected) {
			pipeline = PipelineFactory.makeRawPipeline(bytesCaptured,
					FM_BLOCK_SIZE, buffers, readPosition, readSize);
		} else {
			pipeline = PipelineFactory.makeFastModelPipeline(bytesCaptured,
					buffers, readPosition, readSize, FM_BLOCK_SIZE);
		}

		return pipeline;
	}

	/**
	 * Read data from trace buffer and push it into the specified pipeline
	 * 
	 * @param pipeline
	 * @throws DTSLException
	 */
	@Override
	protected synchronized void getDataFromBuffer(DataPipeline pipeline)
			throws DTSLException {
		
		// Have to handle the fact that the read might be unaligned.
		// Also have to round up as otherwise we might actually read a little less
		// than we need.

		int firstBlock = (int)(pipeline.getReadStart() / FM_BLOCK_SIZE);
		// Rounds up so a partial last block is read, e.g. start 300 and size 300 give blocks 1 to
		// 2 (bytes 256 to 767).
		int lastBlock = (int)((pipeline.getReadStart() + pipeline.getReadSize() + FM_BLOCK_SIZE - 1) / FM_BLOCK_SIZE);		
		int blocks = lastBlock - firstBlock;
		
		
		doRead(firstBlock, blocks, pipeline);
	}

	private void doRead(int firstBlock, int blocks, DataPipeline pipeline)
			throws DTSLException {
		
		while (blocks > 0) {
			
			// at most 255 blocks per read request
			int read = Math.min(blocks, 255);

			int remaining = read;
			
			m_DataReceiver.m_IncomingData.clear();
			
			try {
				m_Trace.requestReadBlocks(m_TraceConn, firstBlock, read);
			} catch (RDDIException exc) {
				throw new DTSLException(
						Messages.GET_DATA_FAILED.format(blocks * FM_BLOCK_SIZE),
						NativeLayer.wrapRDDIException(exc));
			}
	
			byte[] data;
	
			try {
				while (remaining > 0) {
					// A chunk may hold several blocks; the loop runs until the whole request has
					// arrived.
					data = m_DataReceiver.receiveData();
		
					pipeline.push(data);
					
					remaining -= (data.length / FM_BLOCK_SIZE);
				}
			} catch (InterruptedException exc) {
				throw new DTSLException(
						Messages.GET_DATA_FAILED.format(blocks * FM_BLOCK_SIZE),
						exc);
			} catch (DTSLException exc) {
				throw new DTSLException(
						Messages.GET_DATA_FAILED.format(blocks * FM_BLOCK_SIZE),
						exc);
			} 
			
			blocks -= read;
			firstBlock += read;
		}
		
		// Flushed once, after all requests have been pushed.
		pipeline.flush();
	}

	/*-- ConnectableTraceCaptureBase end --*/
	
	/** Receive and process trace status event
	 * 
	 * @param event
	 */
	private synchronized void handleStatusEvent(TraceStatusEvent event) {
		
		TraceStatusEvent sev = event;

		if (sev.status != m_LastStatus) {
			// Only the change from running to idle (bit 2 becoming set) counts as a stop.
			boolean hasStopped = (((m_LastStatus & 2) == 0) && 
				((sev.status & 2) != 0));

			m_LastStatus = sev.status;
			
			if (hasStopped) {
				// Acts only on stops nobody asked for; a requested stop is handled by
				// stopTraceCapture.
				if (isActive() && !waitingForTraceStop) {
					try {
						stopCapture();
						this.notifyTraceStopped(m_StopReason, 0L);
					} catch (DTSLException e) {
						// not much we can do
					}
				}
			}
		}
		
		// Wakes waitForTraceActiveState even when the status did not change, so it can check its
		// timeout.
		notifyAll();
	}
	
	/** Receive and process opaque trace status event
	 * 
	 * @param event
	 */
	private synchronized void handleOpaqueStatusEvent(TraceOpaqueStatusEvent event) {
		ITraceGenericStatusEvent e = traceStatusEventFactory(event);
		
		if (e instanceof TraceProgressStatusEvent) {
			this.notifyOfProgressEvent((ITraceBufferStatusEvent)e);
		}
	}

	private ITraceGenericStatusEvent traceStatusEventFactory(
			TraceOpaqueStatusEvent e) {
		
		ByteBuffer buf = ByteBuffer.wrap(e.data);
		// First byte selects the event type; the ByteBuffer reads the rest big-endian.
		int type = buf.get();
		
		switch(type) {
			case 0: // progress event
				// Progress events carry an int after the type byte; both wrap flags use
				// m_BufferWrapped.
				return new TraceProgressStatusEvent(
						buf.getInt(),
						m_CaptureBlocks, 
						FM_BLOCK_SIZE,
						m_BufferWrapped,
						m_BufferWrapped,
						m_TriggerBlock != -1);
			default:
				// Unknown types yield null, which the instanceof check in handleOpaqueStatusEvent
				// skips.
				return null;
		}
	}

	/* Constants */
	
	public enum ClockMode {
		Clock_DDR("Clock_DDR"),
		Clock_SDR("Clock_SDR");
		
		private final String val;
		
		private ClockMode(String str) {
			val = str;
		}
		
		@Override
	    public String toString() {
	        return val;
	    }		
	}
	
	public enum TraceMode {
		Continuous("TRACE_CAPTURE_NON_STREAMING_CONTINUOUS"),
		Raw("TRACE_CAPTURE_NON_STREAMING_NON_CONTINUOUS");

		private final String val;
		
		private TraceMode(String str) {
			val = str;
		}
		
		@Override
	    public String toString() {
	        return val;
	    }		
	}
	
	// Configuration names
	private final static String CFG_PORT_NUMBER = "PORT_NO";							// Remote view TCP port number
	private final static String CFG_HOST_NAME = "HOST_NAME";							// Remote view TCP host name
	private final static String CFG_BUFFER_SIZE = "fmTraceBufferSize";					// Buffer size (blocks)
	private final static String CFG_TRACE_MODE = "TRACE_MODE";							// Trace mode
	private final static String CFG_STOP_AFTER_TRIGGER = "STOP_AFTER_TRIGGER";			// Flag to indicate trace should stop post trigger
	private final static String CFG_WRAP_ON_FULL = "WRAP_ON_FULL";						// Wrap or stop when buffer full
	private final static String CFG_ON = "ON";
	private final static String CFG_OFF = "OFF";
	private final static String CFG_TRIGGER_RUN_LENGTH = "TRIGGER_RUN_LENGTH";			// Post trigger capture length
	
	/*
	 * Trace buffer block size
	 */	
	private static final long FM_MAX_CAPTURE_BYTES = 1048576;	// 1Mb = 4096 blocks	
	private static final int FM_BLOCK_SIZE = 256;				// 256 byte blocks
	private static final int FM_MAX_CAPTURE_BLOCKS = 4096;		// 1Mb of capture data
	
	/*-- Data members --*/
	
	private int m_TraceConn = 65535;	// 65535 means not connected
	private ITrace m_Trace;
	private TraceCallback m_Callback = new TraceCallback();
	private EventHandler m_EventHandler = new EventHandler();
	private TraceDataReceiver m_DataReceiver = new TraceDataReceiver();

	/*-- Parameters that will be passed to the trace server - can be changed while not running --*/
	
    private int m_PortNumber = 31628;
    private String m_hostName = "127.0.0.1";
	
	private TraceMode m_TraceMode = null;									// Trace mode - trace buffer capture (continuous) or raw (Sync)

	private int m_CaptureBlocks = FM_MAX_CAPTURE_BLOCKS;					// Size of trace to capture (in blocks)
	private int m_PostTriggerCaptureSize = -1;								// Post trigger capture size (%)
	private boolean m_WrapOnFull = true;									// Stop or wrap on full. Default is to wrap.
	private boolean m_ConfigDirty = false;							// True if runtime config needs committing
	
	/*-- Cached information for getting info quickly --*/
	
	private int m_StatusEventTimeout = 5000;
	private int m_LastStatus = 2;
	private int m_BlocksCaptured = 0;
	private boolean m_BufferWrapped = false;
	private int m_TriggerBlock = -1;
	ITraceListener.StopReason m_StopReason;
	private boolean waitingForTraceStop;

	/**
	 * Handle callbacks from the native code. 
	 * 
	 */
	class TraceCallback implements ITraceCallback {
		
		@Override
		public synchronized void event(TraceEvent e) {

			// Status events are accessed asynchronously
			
			if ((e instanceof TraceStatusEvent) || (e instanceof TraceOpaqueStatusEvent)) {
				// Status handlers take this capture's lock, so they run on the event thread
				// instead of the native callback thread.
				m_EventHandler.push(e);
			}
			
			// Data received. 
			
			else if ((e instanceof TraceDataEvent) || (e instanceof TraceDataFailureEvent)) {
				// Data events go straight to a blocking queue without the capture lock, because
				// getDataFromBuffer holds that lock while waiting for them.
				m_DataReceiver.handleEvent(e);
			}
		}
	}

	/**
	 * This class receives status events and handles them on its own thread.
	 */
	class EventHandler implements Runnable {
	
		private boolean m_Running = false;
		private Thread m_Thread;
		/**
		 * Guarded by this handler's monitor, not by the capture's.
		 */
		private Queue<TraceEvent> m_EventQueue = new LinkedList<TraceEvent>(); 

		synchronized void push(TraceEvent e) {
			m_EventQueue.add(e);
			this.notify();
		}
		
		@Override
		public void run() {

			while (true) {
				
				TraceEvent e = getEvent();
				
				if (e == null) {
					return;
				}

				if (e instanceof TraceStatusEvent) {
					handleStatusEvent((TraceStatusEvent)e);
				} else if(e instanceof TraceOpaqueStatusEvent) {
					handleOpaqueStatusEvent((TraceOpaqueStatusEvent)e);
				}
			}
		}
		
		private synchronized TraceEvent getEvent() {
			try {
				// The loop guards against spurious wakeups and ends when stop clears m_Running.
				while (m_Running && m_EventQueue.isEmpty()) {
					this.wait();
				}
				
				// Events still queued when stopped are dropped.
				if (!m_Running) {
					return null;
				}
				return m_EventQueue.poll();
			} catch (InterruptedException e) {
				// not expecting this
				return null;
			}
		}

		synchronized void start() {
			
			m_Running = true;
			// A new thread is created on each connect.
			m_Thread = new Thread(this, "FMT event"); //$NON-NLS-1$
			m_Thread.start();
		}
		
		void stop() {
			synchronized (this) {
				m_Running = false;
				this.notify();
			}

			if (m_Thread != null) {
				try {
					// Waits for any event being handled to finish; on interrupt m_Thread is still
					// cleared by finally.
					m_Thread.join();
				} catch (InterruptedException e) {
					return;
				} finally {
					m_Thread = null;
				}
			}
		}
	}
	
	/**
	 * Receive events during data loading from the trace connection
	 *
	 */

	static class TraceDataReceiver {
		
		/**
		 * Milliseconds; setEventTimeout replaces this with the status timeout.
		 */
		private int m_DataTimeout = 10000;
		private BlockingQueue<TraceEvent> m_IncomingData = new LinkedBlockingQueue<TraceEvent>();

		void handleEvent(TraceEvent e) {
			m_IncomingData.add(e);
		}
		
	    byte[] receiveData() throws InterruptedException, DTSLException {
			// poll returns null on timeout, reported below as a read timeout.
			TraceEvent e = m_IncomingData.poll(this.getDataTimeout(), TimeUnit.MILLISECONDS);
			
			if (e == null) {
				throw new DTSLException(Messages.DATA_READ_TIMEOUT);
			} else if (e instanceof TraceDataFailureEvent) {
				TraceDataFailureEvent fe = (TraceDataFailureEvent)e;
				throw new DTSLException(Messages.DSTREAM_DATA_FAILURE.format(
						fe.message,
						fe.errorCode));
			} else if (e instanceof TraceDataEvent) {
				TraceDataEvent de = (TraceDataEvent)e;
				return de.data;
			} else {
				throw new RuntimeException("Unexpected event waiting for read data"); //$NON-NLS-1$
			}
		}
		
		synchronized void setDataTimeout(int timeout) {
			m_DataTimeout = timeout;
		}
		
		synchronized int getDataTimeout() {
			return m_DataTimeout;
		}
	}

	/*-- Status Handling --*/

	/**
	 * Set an initial status.
	 */
	private void setInitialStatus(int status) {
		m_LastStatus = status;
	}

	/**
	 * @return The last retrieved tracing status.
	 */
	private int getLastStatus() {
		return m_LastStatus;
	}

	/**
	 * Does not wait; returns immediately.
	 * 
	 * @throws InterruptedException If the wait is interrupted
	 * @throws DTSLException If the timeout expires while waiting.
	 */
	private void waitForTraceStart() throws InterruptedException, DTSLException {
	}

	/**
	 * Will wait for the trace to go to idle or to timeout.
	 * 
	 * @throws InterruptedException If the wait is interrupted
	 * @throws DTSLException If the timeout expires while waiting.
	 */
	private void waitForTraceStop() throws InterruptedException, DTSLException {

		waitForTraceActiveState(false);
		return;
	}

	/**
	 * Will wait for the trace to go to the required state or to timeout.
	 * 
	 * @throws InterruptedException If the wait is interrupted
	 * @throws DTSLException If the timeout expires while waiting.
	 */
	private void waitForTraceActiveState(boolean shouldBeRunning) throws InterruptedException, DTSLException {
			
	    // The deadline is fixed once so wakeups that do not reach the state don't extend the total
	    // wait (5000 ms by default).
	    long waitDeadline = System.currentTimeMillis() + m_StatusEventTimeout;
	    
		// status bit 2 set means idle
		while(shouldBeRunning != ((m_LastStatus & 2) == 0)) {
			long timeLeft = waitDeadline - System.currentTimeMillis();
			if(timeLeft<=0) {
				throw new DTSLException(Messages.STATUS_EVENT_TIMEOUT);
			}
			// Must be called holding this object's monitor; wait releases it so handleStatusEvent
			// can run and notifyAll.
			this.wait(timeLeft);
		}
	}
	
	synchronized void setEventTimeout(int val) {
		// Also sets the data read timeout to the same value.
		m_StatusEventTimeout = val;
		m_DataReceiver.setDataTimeout(val);
	}
	
	/*-- ITraceInfoProvider --*/

	/**
	 * @return True if the capture size can be queried if the capture is running.
	 */
	@Override
	public boolean canQueryCaptureSizeWhenRunning() {
		return true;
	}

	/*-- Abstract method overrides --*/

	@Override
	protected int getProgressMessageInterval() {
		return 250;
	}
	
	@Override
	public TraceDataFormat getSourceDataFormat(int streamID) {
		TraceDataFormat format;
		switch (streamID) {
		// Raw, captured and export-sync streams carry fast model frames; any other stream is
		// source data.
		case -1:
		case 0:
		case -2:	
			format = TraceDataFormat.FAST_MODEL_FRAMES;
			break;
		default:
			format = TraceDataFormat.SOURCE_DATA;
			break;
		}
		return format;
	}
	
	@Override
	public synchronized Map<String, String> getMetadata(int streamID) {
		return super.getMetadata(streamID);
	}
	
}
