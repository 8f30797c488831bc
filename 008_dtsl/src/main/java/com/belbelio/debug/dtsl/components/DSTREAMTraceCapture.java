/*
 * Captures trace through a DSTREAM probe over the RDDI trace interface, which counts the buffer in
 * 512-byte blocks, and exposes that buffer to the caching base class. On connect it opens a driver
 * handle, registers a callback and starts an event thread. The callback sends status events
 * through that thread, which updates the cached status word and wakes the synchronized waits in
 * start and stop, while data events go straight to a blocking queue that block reads drain.
 * Configuration is sent in two stages: mode, port width and clock once at connect, and wrap and
 * trigger settings before each start whenever a setter has marked them dirty. In continuous mode
 * an ID map from the driver lets source reads skip ahead to blocks that hold the requested stream
 * IDs, with per-stream miss counts deciding when that search is worth doing.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DSTREAMSourceMapper;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceGenericStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceSearch;
import com.belbelio.debug.dtsl.interfaces.SizedBitSet;
import com.belbelio.debug.dtsl.interfaces.TraceDataFormat;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.debug.dtsl.trace.DSTREAMFamilyTraceHelper;
import com.belbelio.math.Numbers;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Trace capture component for DSTREAM. It does not support persistent capture
 * (cache-on-save). The maximum size is limited by the DSTREAM unit.
 *
 */

public class DSTREAMTraceCapture extends CachingTraceCaptureBase
{
    public static final String CFG_TRACE_SEARCH_ENABLE = "TRACE_SEARCH_ENABLE";
    public static final String CFG_SOURCE_READ_MISS_LIKELY_SIZE = "SOURCE_READ_MISS_LIKELY_SIZE";
    public static final String CFG_SOURCE_READ_MISS_LIKELY_READS = "SOURCE_READ_MISS_LIKELY_READS";
    private static final String CFG_TRACE_MODE = "TRACE_MODE";
    private static final String CFG_STOP_AFTER_TRIGGER = "STOP_AFTER_TRIGGER";
    private static final String CFG_WRAP_ON_FULL = "WRAP_ON_FULL";
    private static final String CFG_TRIGGER_RUN_LENGTH = "TRIGGER_RUN_LENGTH";
    private static final String CFG_CLOCK_MODE = "CLOCK_MODE";
    private static final String CFG_PORT_MODE = "PORT_MODE";
    private static final String CFG_STRIP_HALF_WORD_SYNCS = "STRIP_HALF_WORD_SYNCS";
    
	/**
	 * Takes the RDDI trace interface from the configuration; no driver handle is opened until
	 * connect.
	 */
	public DSTREAMTraceCapture(IConfiguration configuration, String hwName) throws DTSLException
	{
		super(configuration, hwName, DSTREAM_MAX_CAPTURE_BYTES, DSTREAM_PREFERRED_CACHE_BLOCK_SIZE);
		m_Trace = configuration.getTrace();
	}

	@Override
	public void connect() throws DTSLException
	{
		// Set once the already-connected check has passed, so only a failure after that point runs
		// the teardown in the catch block.
		boolean opened = false;
		try {
			synchronized (this)
			{
				// 65535 is the handle value meaning no open connection, so any other value means
				// connect already succeeded.
				if (m_TraceConn != 65535)
					throw new DTSLException(Messages.TRACE_CAPTURE_ALREADY_CONNECTED.format(this.getName()));
				opened = true;

				try {

					// The initial status is read before the callback is registered, and the event
					// thread is started only after that. The source mapper is bound to the new
					// handle.
					m_TraceConn = m_Trace.connect();
					setInitialStatus(m_Trace.getStatus(m_TraceConn));
					m_Trace.registerCallback(m_TraceConn, m_Callback);

					m_EventHandler.start();
					
					m_SourceMapper = new DSTREAMSourceMapper(m_Trace, m_TraceConn);

				} catch (RDDIException e) {
					throw new DTSLException(Messages.CONNECTION_FAILED.format(this.getName()), NativeLayer.wrapRDDIException(e));
				}

				// Both commits need the open handle. commitStaticConfig throws if the trace mode
				// or port width was never set, which ends in the catch block below.
				commitStaticConfig();
				commitRuntimeConfig();
				updateCaptureState();

				// Perform auto clear
				if (this.getClearOnConnect())
				{
					// Fall through when reset fails as it's not the end of the
					// world -- just clear the trace
					try {
						// Zeroing the cached status drops the stale data, trigger and wrap bits.
						// With bit 2 clear, the wait for start returns at once unless a status
						// event sets that bit again first.
						m_LastStatus = 0;
						m_Trace.reset(m_TraceConn);
						waitForTraceStart();
						updateCaptureState();
					} catch (InterruptedException e) {
					} catch (RDDIException e) {
					}
					clearTrace();
				}
				
				// Drops any ID map and miss statistics from an earlier session so searches start
				// from the current block count.
				clearIDMap();
			}
		} catch (DTSLException e) {
			// Any failure after the connection check tears down what was set up, so the event
			// thread stops and the handle returns to 65535.
			if (opened)
				disconnect();
			throw e;
		}
		// Called outside the monitor, and only after the whole driver setup has worked.
		super.connect();
	}

	@Override
	public void disconnect()
	{
		// The event thread is stopped and joined first, so no status event can run while the
		// mapper, miss statistics and handle are torn down.
		m_EventHandler.stop();
		if (m_SourceMapper != null)
			m_SourceMapper.clear();
		m_SourceReadMissInfo.clear();
		doDisconnect();
		super.disconnect();
	}

	/**
	 * Gets the RDDI trace interface for exchanging binary commands with the debug driver.
	 * @return the RDDI trace interface
	 */
	public ITrace getRDDITraceInterface()
	{
		return m_Trace;
	}

	/**
	 * Gets the RDDI trace connection handle for exchanging binary commands with the debug driver.
	 * @return the RDDI trace connection handle
	 */
	public int getRDDITraceHandle()
	{
		return m_TraceConn;
	}

	/**
	 * Errors from clearing the cache or closing the driver are swallowed so the handle always ends
	 * at 65535 and the object can connect again.
	 */
	private synchronized void doDisconnect()
	{
		try {
			clearCachedTrace();
		} catch (DTSLException e) {}

		try {
			if (m_TraceConn != 65535)
				m_Trace.disconnect(m_TraceConn);
		} catch (RDDIException e) {}
		m_TraceConn = 65535;
	}

	@Override
	public synchronized boolean isConnected()
	{
		if (m_TraceConn != 65535) {
			return true;

		}
		return false;
	}

	@Override
	public synchronized void postConnect()
			throws DTSLException
	{
	}

	@Override
	public synchronized void preDisconnect()
			throws DTSLException
	{
	}

	@Override
	public boolean hasPersistentTrace()
	{
		return false;
	}

	@Override
	protected void preStart() throws DTSLException
	{
		// Pushes wrap, capture size and post-trigger settings changed by setters since the last
		// commit, so they take effect for this run.
		if (m_ConfigDirty)
			commitRuntimeConfig();

		super.preStart();
	}

    @Override
	protected synchronized void startTraceCapture() throws DTSLException
	{
        try {
            // Clears the cache first so blocks from the previous capture are not served for the
            // new one.
            clearCachedTrace();
        } catch (DTSLException e) {
            throw new DTSLException(Messages.CAPTURE_START_FAILED, e);
        }

        try {
            m_Trace.start(m_TraceConn);
        } catch (RDDIException e) {
            throw new DTSLException(Messages.CAPTURE_START_FAILED, NativeLayer.wrapRDDIException(e));
        }

        try {
            // Blocks, holding and then releasing this monitor in wait, until the event thread
            // reports bit 2 clear or the status timeout runs out.
            waitForTraceStart();
        } catch (InterruptedException e) {
            throw new DTSLException(Messages.CAPTURE_START_FAILED, e);
        } catch (DTSLException e) {
            throw new DTSLException(Messages.CAPTURE_START_FAILED, e);
        }
	}

    @Override
    protected void flushTrace() throws DTSLException
    {
        // Delegates to the shared DSTREAM-family helper with every trace device the component
        // manager has started.
        DSTREAMFamilyTraceHelper.flushTrace(m_ComponentManager.getStartedTraceDevices(), this);
    }

    @Override
    protected synchronized void stopTraceCapture() throws DTSLException
    {
        try {
            m_Trace.stop(m_TraceConn);
        } catch (RDDIException e) {
            throw new DTSLException(Messages.CAPTURE_STOP_FAILED, NativeLayer.wrapRDDIException(e));
        }

        try {
            // The flag tells handleStatusEvent that this stop was asked for here, so the stopped
            // status it receives does not trigger a second stopCapture. The finally block clears
            // it on every path.
            waitingForTraceStop = true;
            waitForTraceStop();
        } catch (InterruptedException e) {
            throw new DTSLException(Messages.CAPTURE_STOP_FAILED, e);
        } catch (DTSLException e) {
            throw new DTSLException(Messages.CAPTURE_STOP_FAILED, e);
        } finally {
            waitingForTraceStop = false;
        }

        // Re-reads block count, trigger and wrap from the driver now that capture has stopped,
        // then rebuilds the ID map for that count.
        updateCaptureState();
        
        clearIDMap();
    }

    /**
     * Turns the cached status word into block count, trigger block, wrap flag and stop reason. It
     * queries the driver only for bits that are set, so a clear bit costs no driver call.
     */
    private void updateCaptureState() throws DTSLException
    {
        int status = getLastStatus();

        if ((status & 0x100) != 0) {
            try {
                // The driver returns the index of the last block written, so the count is that
                // index plus one. After wrapping it can exceed m_CaptureBlocks, which hasWrapped
                // and readFromTraceDevice rely on.
                m_BlocksCaptured = (int)m_Trace.locateEndOfData(m_TraceConn) + 1;

            } catch (RDDIException e) {
                throw new DTSLException(Messages.CAPTURE_STOP_FAILED, NativeLayer.wrapRDDIException(e));
            }
        } else {
            m_BlocksCaptured = 0;
        }

        if ((status & 1) != 0) {
            try {
                long[] lowerBound = new long[1];
                long[] upperBound = new long[1];

                m_Trace.locateTrigger(m_TraceConn, lowerBound, upperBound);
                // Only the lower bound of the trigger range is kept, as a block index.
                // getTriggerPosition multiplies it by 512 to give a byte offset.
                m_TriggerBlock= (int) lowerBound[0];
            } catch (RDDIException e) {
                throw new DTSLException(Messages.CAPTURE_STOP_FAILED, NativeLayer.wrapRDDIException(e));
            }
        } else {
            m_TriggerBlock = -1;
        }

        m_BufferWrapped = (status & 4) != 0;

        // A trigger takes precedence over a full buffer, and both take precedence over the default
        // of a client request.
        m_StopReason = ITraceListener.StopReason.CLIENT_REQUEST;
        if ((status & 1) != 0)
            m_StopReason = ITraceListener.StopReason.TRIGGER;
        else if ((status & 0x200000) != 0)
            m_StopReason = ITraceListener.StopReason.BUFFER_FULL;
    }

    /**
     * Returns the buffer limit in bytes
     * @return capture buffer limit
     * @see #setMaxCaptureSize(long)
     */
    @Override
    public synchronized long getMaxCaptureSize()
    {
        // The default of 0x800000 blocks times 512 bytes gives 0x100000000 bytes. The cast to long
        // keeps the product from overflowing int.
        return (long) m_CaptureBlocks * DSTREAM_BLOCK_SIZE;
    }

    /**
     * Sets the buffer limit in bytes. Values above 2^32 bytes are reduced to 2^32.
     * @param size maximum size in bytes
     * @return the actual maximum size, which will be an exact multiple of the DSTREAM block size of 512 bytes. 
     * @see #getMaxCaptureSize()
     */
    @Override
    public synchronized long setMaxCaptureSize(long size) throws DTSLException
    {
    	if (size < 0)
    		throw new DTSLException(Messages.INVALID_CAPTURE_SIZE.format(HexNumberHelper.toHexString(size)));
    	
    	if (size > DSTREAM_MAX_CAPTURE_BYTES)
    		size = DSTREAM_MAX_CAPTURE_BYTES;
    	
        // Rounds down to whole blocks; for example, 1000 bytes becomes 1 block and 512 is
        // returned. The new size is sent to the driver at the next preStart.
        m_CaptureBlocks = (int) (size / DSTREAM_BLOCK_SIZE);
        m_ConfigDirty = true;
        return (long) m_CaptureBlocks * DSTREAM_BLOCK_SIZE;
    }

    /**
     * Returns the post-trigger capture size percentage of the overall trace buffer size.
     *
     * @see #setPostTriggerCaptureSize(int)
     *
     */
    @Override
    public synchronized int getPostTriggerCaptureSize()
    {
        return m_PostTriggerCaptureSize;
    }

    /**
     * Specifies the size of trace to capture after a trigger event. Enter a whole number greater than or equal to 0 for the
     * post-trigger capture size percentage of the overall trace buffer limit size. Specify -1 to mean the trace buffer
     * should capture until the trace buffer limit is reached. Values of 100 or more are not allowed and result in
     * an exception being thrown.
     *  @param percent post-trigger capture size as a percentage of the overall trace buffer limit size
     */
    @Override
    public synchronized void setPostTriggerCaptureSize(int percent)
    {
        // Only 100 and above are rejected here. -1 selects the no-stop-after-trigger branch in
        // commitRuntimeConfig.
        if (percent >= 100)
            throw new IndexOutOfBoundsException();
        m_PostTriggerCaptureSize = percent;
        m_ConfigDirty = true;
    }

    @Override
    public synchronized long getCaptureSize() throws DTSLException
    {
        return getTraceDataAvailable();
    }

    @Override
    public synchronized long getNewCaptureSize() throws DTSLException
    {
        // The DSTREAM buffer gives no separate count of newly captured data, so this reports the
        // whole available size.
        return getCaptureSize();
    }

    @Override
    public synchronized boolean hasWrapped() throws DTSLException
    {
        // Either more blocks were written than the buffer holds, or the driver status set the wrap
        // bit.
        if (m_BlocksCaptured > m_CaptureBlocks || m_BufferWrapped)
            return true;
        return false;
    }

    @Override
    public synchronized void clearTrace() throws DTSLException
    {
        checkNotActive();

        // Clears bits 0x100, 4 and 1, the data, wrap and trigger bits that updateCaptureState
        // reads, so a later update sees an empty buffer and no trigger.
        m_LastStatus &= ~0x105;
        m_BlocksCaptured = 0;
        m_BufferWrapped = false;
        m_TriggerBlock = -1;
        
        clearIDMap();
        notifyTraceCleared();
    }

    @Override
    public synchronized long getTriggerPosition() throws DTSLException
    {
        checkNotActive();

        // -1 means no trigger was found; for example, trigger block 10 gives byte 5120.
        if (m_TriggerBlock == -1)
            return -1;

        return (long) m_TriggerBlock * DSTREAM_BLOCK_SIZE;
    }

    /**
     * Sets the state of the overwrite/wrap mode of the trace buffer.
     * @param state wrap-on-full state. Set to true for wrap and false for non-wrap.
     */
    public synchronized void setWrapOnFull(boolean state)
    {
        // Only recorded here; the driver receives it at the next preStart because the dirty flag
        // is set.
        m_WrapOnFull = state;
        m_ConfigDirty = true;
    }

    /**
     * Gets the state of the overwrite/wrap mode of the trace buffer.
     * @return true if wrap-on-full is enabled, false if it is disabled
     */
    public synchronized boolean getWrapOnFull()
    {
        return m_WrapOnFull;
    }

    /**
     * toString returns the driver's TRACE_MODE value, which commitStaticConfig sends unchanged.
     */
    public enum TraceMode {
        /** Non streaming being run continuously. */
        Continuous("TRACE_CAPTURE_NON_STREAMING_CONTINUOUS"), //$NON-NLS-1$

        /** Non-streaming being run once only, until the buffer is full or the user stops it. */
        Raw("TRACE_CAPTURE_NON_STREAMING_NON_CONTINUOUS"); //$NON-NLS-1$

        private final String val;

        TraceMode(String val)
        {
            this.val = val;
        }

        public String toString()
        {
            return val;
        }
    };

    /**
     * Sets the current trace mode. Must be done before a connection is opened.
     * @param mode trace mode to use
     */
    public synchronized void setTraceMode(TraceMode mode) throws DTSLException
    {
    	// The mode is sent only by commitStaticConfig during connect, so changing it on an open
    	// handle is refused.
    	if (m_TraceConn != 65535)
    		throw new DTSLException(Messages.DSTREAM_CONFIG_CHANGE_OPEN_CONNECTION);
    	
        m_TraceMode = mode;
    }

    /**
     * Gets the current trace mode.
     * @return the current trace mode
     */
    public synchronized TraceMode getTraceMode()
    {
        return m_TraceMode;
    }

    /**
     * Specifies whether the half word syncs should appear in the CoreSight trace data.
     * Default is true.
     * Only applies in continuous mode.
     */
    public synchronized void stripHalfWordSyncs(boolean yesNo)
    {
        // No connection check: the value is sent at the next connect, and only when the mode is
        // Continuous.
        m_StripHalfWordSyncs = yesNo;
    }

    /**
     * Sets the trace port width. Must be done before a connection is opened.
     * @param width port width in bits
     * @see #setClockMode(com.belbelio.debug.dtsl.components.DSTREAMTraceCapture.ClockMode)
     */
    public synchronized void setPortWidth(int width) throws DTSLException
    {
    	// commitStaticConfig refuses to connect while this is still -1. In Raw mode it also
    	// becomes the bits per record of the pipeline.
    	if (m_TraceConn != 65535)
    		throw new DTSLException(Messages.DSTREAM_CONFIG_CHANGE_OPEN_CONNECTION);
    	
        m_PortWidth = width;
    }

    /**
     * toString returns the driver's CLOCK_MODE value.
     */
    public enum ClockMode {
        /** Double-data-rate mode: data is captured on both clock edges. */
        Clock_DDR("Clock_DDR"), //$NON-NLS-1$

        /** Single-data-rate mode: data is captured on one clock edge. */
        Clock_SDR("Clock_SDR"); //$NON-NLS-1$

        private final String val;

        ClockMode(String val)
        {
            this.val = val;
        }

        public String toString()
        {
            return val;
        }
    };

    /**
     * Sets the trace port clock mode, SDR or DDR.
     * Must be done before a connection is opened.
     * @param mode mode to use
     */
    public synchronized void setClockMode(ClockMode mode) throws DTSLException
    {
    	if (m_TraceConn != 65535)
    		throw new DTSLException(Messages.DSTREAM_CONFIG_CHANGE_OPEN_CONNECTION);
    	
    	m_ClockMode = mode;
    }

    /**
     * Sent once per connection. The mode and port width have no defaults, so connect fails until
     * both are set; the clock mode defaults to DDR.
     */
    private void commitStaticConfig() throws DTSLException
    {
    	if (m_TraceMode == null)
    		throw new DTSLException(Messages.TRACE_MODE_NOT_SET);
    	
    	if (m_PortWidth == -1)
    		throw new DTSLException(Messages.PORT_WIDTH_NOT_SET);
        setConfigItem("TRACE_MODE", m_TraceMode.toString()); //$NON-NLS-1$
        setConfigItem("PORT_WIDTH", m_PortWidth); //$NON-NLS-1$
        
        setConfigItem("CLOCK_MODE", m_ClockMode.toString()); //$NON-NLS-1$
        setConfigItem("PORT_MODE", m_PortMode); //$NON-NLS-1$
        if (m_TraceMode == TraceMode.Continuous)
            setConfigItem("STRIP_HALF_WORD_SYNCS", m_StripHalfWordSyncs ? "True" : "False"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
    }
    
    private void commitRuntimeConfig() throws DTSLException
    {
        setConfigItem("WRAP_ON_FULL", m_WrapOnFull); //$NON-NLS-1$

        if (m_PostTriggerCaptureSize == -1) {
            setConfigItem(CFG_STOP_AFTER_TRIGGER, "False"); //$NON-NLS-1$
            setConfigItem(CFG_TRIGGER_RUN_LENGTH, 0);
        } else {
            setConfigItem(CFG_STOP_AFTER_TRIGGER, "True"); //$NON-NLS-1$

            // The run length is in blocks; for example, 25 percent of 1000 capture blocks gives
            // 250 blocks after the trigger.
            long triggerRunLength = (m_PostTriggerCaptureSize * m_CaptureBlocks) / 100;
            setConfigItem(CFG_TRIGGER_RUN_LENGTH, triggerRunLength);
        }

        // Cleared only after every item was accepted, so a failed write leaves the config dirty
        // and preStart tries again.
        m_ConfigDirty = false;
    }

    private void setConfigItem(String name, boolean val) throws DTSLException
    {
        // The driver takes every value as a string: booleans as "True" or "False", numbers in
        // decimal.
        setConfigItem(name, val ? "True" : "False"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void setConfigItem(String name, long val) throws DTSLException
    {
        setConfigItem(name, Long.toString(val, 10));
    }

    private void setConfigItem(String name, int val) throws DTSLException
    {
        setConfigItem(name, Integer.toString(val, 10));
    }

    private void setConfigItem(String name, String val) throws DTSLException
    {
        try {
            m_Trace.setConfigItem(m_TraceConn, name, val);
        } catch (RDDIException e) {
            throw new DTSLException(Messages.DSTREAM_CONFIGURATION_FAILED.format(this.getName(), name, val), NativeLayer.wrapRDDIException(e));
        }
    }

    public synchronized void setTraceConfigItem(String name, String val)
            throws DTSLException
    {
    	// These three names tune search inside this object and are never sent to the driver; every
    	// other name goes to the driver unchanged.
    	switch (name)
    	{
    	case CFG_TRACE_SEARCH_ENABLE:
    		// Accepts "true" in any case or "1". The numeric items below let NumberFormatException
    		// escape on bad text.
    		m_HasSourceMapper = Boolean.parseBoolean(val) || "1".equals(val);
    		return;
    	case CFG_SOURCE_READ_MISS_LIKELY_SIZE:
    		m_SourceReadMissLikelySizeThreshold = Long.parseLong(val);
    		return;
    	case CFG_SOURCE_READ_MISS_LIKELY_READS:
    		m_SourceReadMissLikelyReadsThreshold = Integer.parseInt(val);
    		return;
    	}
    	
    	setConfigItem(name, val);
    }

    @Override
    protected long getTraceDataAvailable()
    {
        // Caps the count at the buffer size after wrapping; for example, 1200 captured blocks in a
        // 1000-block buffer give 512000 bytes.
        int blocksAvailable = Math.min(m_BlocksCaptured, m_CaptureBlocks);
        return (long) blocksAvailable * DSTREAM_BLOCK_SIZE;
    }

    /**
     * Returns a DataPipeline to retrieve trace data from the buffer for a Source, and a method
     * to send read requests to DSTREAM and receive the data.
     */
    protected synchronized DataPipeline makeDataPipeline(Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
    {
    	// Raw mode decodes records of the port width, and continuous mode uses the CoreSight
    	// pipeline over the same byte count.
    	int blocksAvailable = Math.min(m_BlocksCaptured, m_CaptureBlocks);
        long captureSize = (long) blocksAvailable * DSTREAM_BLOCK_SIZE;

        DataPipeline pipeline = null;
        
        if (m_TraceMode == TraceMode.Raw) {
            pipeline = PipelineFactory.makeDSTREAMNonCoreSightPipeline(captureSize, getBitsPerRecord(), sources, position, size);
        } else {
            pipeline = PipelineFactory.makeDSTREAMCoreSightPipeline(captureSize, sources, position, size);
        }

        return pipeline;
    }

    private int getBitsPerRecord() {
    	// Continuous mode always records 32-bit words, whatever the port width.
    	if (m_TraceMode == TraceMode.Continuous)
    		return 32;
    	else
    		return m_PortWidth;
    }

    @Override
    public ByteBuffer readFromTraceDevice(long position, long size)
            throws DTSLException
    {
        /*
         * Since there may be an arbitrary number of clients calling this method
         * we need to make sure that the requests are kept together. Therefore
         * synchronization must be done at a higher level.
         */

        int startBlock = (int)(position / DSTREAM_BLOCK_SIZE);
        // Rounds the range out to whole blocks; for example, position 1000 and size 100 give
        // blocks 1 to 2, and the buffer returned starts at byte 512.
        int endBlock = (int)((position + size + DSTREAM_BLOCK_SIZE - 1) / DSTREAM_BLOCK_SIZE);
        int numBlocks = endBlock - startBlock;

        try {

            // After wrapping, the oldest block still held is the block count minus the buffer
            // size; for example, 1200 captured in 1000 gives 200, and request offsets are added to
            // it.
            int startOfCapture = (m_BlocksCaptured > m_CaptureBlocks) ?
                    (m_BlocksCaptured - m_CaptureBlocks) : 0;

            // Drops any leftover data events before the new request, so the loop below reads only
            // replies to this one.
            m_DataReceiver.m_IncomingData.clear();
            m_Trace.requestReadBlocks(m_TraceConn, startOfCapture + startBlock, numBlocks);

        } catch (RDDIException e) {
            throw new DTSLException(Messages.GET_DATA_FAILED.format(numBlocks * DSTREAM_BLOCK_SIZE), NativeLayer.wrapRDDIException(e));
        }

        try {

            ByteBuffer entireRead = ByteBuffer.allocate(numBlocks * DSTREAM_BLOCK_SIZE);

            int blocksLeft = numBlocks;
            while (blocksLeft > 0) {

                byte[] blockData = m_DataReceiver.receiveData();
                entireRead.put(blockData);

                // One data event can carry several blocks, so the count falls by the number of
                // blocks received, not by one per event.
                blocksLeft -= blockData.length / DSTREAM_BLOCK_SIZE;
            }

            entireRead.position(0);
            return entireRead;

        } catch (InterruptedException e) {
            throw new DTSLException(Messages.GET_DATA_FAILED.format(numBlocks * DSTREAM_BLOCK_SIZE), e);

        } catch (DTSLException e) {
            throw new DTSLException(Messages.GET_DATA_FAILED.format(numBlocks * DSTREAM_BLOCK_SIZE), e);
        }
    }

    /**
     * Runs on the event thread. It caches the status word and wakes any start or stop wait blocked
     * in waitForTraceActiveState.
     */
    private synchronized void handleStatusEvent(TraceStatusEvent event)
    {
    	TraceStatusEvent status = event;

        m_LastStatus = status.status;

    	boolean isStopped = (status.status & 2) != 0;

        // The probe stopped on its own, for example on a trigger or a full buffer, while the base
        // class still thinks capture is running. The stop is finished here and listeners are told
        // why.
        if (isStopped && isActive() && !waitingForTraceStop) {
            try {

                stopCapture();
                notifyTraceStopped(m_StopReason, 0);

            } catch (DTSLException e) {
                // Nothing we can do about it here.
            }
        }

    	notifyAll();
    }

    private synchronized void handleOpaqueStatusEvent(TraceOpaqueStatusEvent event)
    {
        // Only progress events reach listeners; probe-specific results and unknown headers are
        // dropped.
        ITraceGenericStatusEvent e = traceStatusEventFactory(event);

        if (e instanceof TraceProgressStatusEvent) {
            notifyOfProgressEvent((ITraceBufferStatusEvent) e);
        }
    }

    private ITraceGenericStatusEvent traceStatusEventFactory(TraceOpaqueStatusEvent event)
    {
        ByteBuffer buf = ByteBuffer.wrap(event.data);
        // The first byte chooses the event kind: 0 is progress, followed by an int; 1 is passed to
        // the probe-specific factory; any other value gives null.
        int header = buf.get();

        switch (header)
        {
        case 0: // progress
            try {
                // Refreshes the block count and trigger so the progress event reflects the
                // driver's latest state. Errors keep the previous values.
                updateCaptureState();
            } catch (DTSLException e) {}

            boolean full = m_BlocksCaptured >= m_CaptureBlocks;
            boolean hasTriggered = (m_LastStatus & 1) != 0;
            return new TraceProgressStatusEvent(buf.getInt(), m_CaptureBlocks,
                    DSTREAM_BLOCK_SIZE, m_BufferWrapped, full, hasTriggered);

        case 1: // probe specific
            return extendedProbeStatusEventFactory(buf);

        default:
            return null;
        }
    }

    protected ITraceGenericStatusEvent extendedProbeStatusEventFactory(ByteBuffer buf) {
        // sub-classed probes may override this to add their own specialisations
        return null;
    }

    /**
     * Starts with bit 2 set, so before any status arrives the capture counts as stopped.
     */
    private int m_LastStatus = 2;

    /**
     * Written in stopTraceCapture and read in handleStatusEvent, both under this object's monitor.
     */
    private boolean waitingForTraceStop;

    private void setInitialStatus(int status)
    {
        m_LastStatus = status;
    }

    private int getLastStatus()
    {
        return m_LastStatus;
    }

    private void waitForTraceStart() throws InterruptedException, DTSLException
    {
        waitForTraceActiveState(true);
    }

    private void waitForTraceStop() throws InterruptedException, DTSLException
    {
        waitForTraceActiveState(false);
    }

    /**
     * Must be called with this monitor held, since it waits on it. Active means bit 2 is clear.
     * Each wakeup re-checks the bit and waits only for the time left before the deadline.
     */
    private void waitForTraceActiveState(boolean active) throws InterruptedException, DTSLException
    {
        long deadline = System.currentTimeMillis() + m_StatusEventTimeout;
        while (((m_LastStatus & 2) == 0) != active) {

            long timeLeft = deadline - System.currentTimeMillis();
            if (timeLeft <= 0)
                throw new DTSLException(Messages.STATUS_EVENT_TIMEOUT);

            this.wait(timeLeft);
        }
    }

    /**
     * One value sets both the status wait and the data read timeout, in milliseconds.
     */
    synchronized void setEventTimeout(int timeout)
    {
        m_StatusEventTimeout = timeout;
        m_DataReceiver.setDataTimeout(timeout);
    }

    // Driver event handling
    class TraceCallback implements ITraceCallback {

        @Override
        public synchronized void event(TraceEvent event)
        {
            // Status events are queued for the event thread so the handlers run on it, not on the
            // driver's callback thread. Data events go to the blocking queue that
            // readFromTraceDevice polls.
            if (event instanceof TraceStatusEvent || event instanceof TraceOpaqueStatusEvent) {
                m_EventHandler.push(event);
            } else if (event instanceof TraceDataEvent || event instanceof TraceDataFailureEvent) {
                m_DataReceiver.handleEvent(event);
            }
        }

    };

    // Represents a DSTREAM trace device, which has a limit on capture size.
    private static final long DSTREAM_MAX_CAPTURE_BYTES = 0x100000000L;
    /**
     * All driver positions are in units of this block size. 0x800000 blocks of 512 bytes equal the
     * 0x100000000-byte maximum.
     */
    private static final int DSTREAM_BLOCK_SIZE = 512;
    private static final int DSTREAM_MAX_CAPTURE_BLOCKS = 0x800000;
    private static final int DSTREAM_PREFERRED_CACHE_BLOCK_SIZE = 128 * 1024;

    private ITrace m_Trace;

    /**
     * 65535 is the value for no open handle; connect, setters and isConnected all test it.
     */
    private int m_TraceConn = 65535;

    private TraceCallback m_Callback = new TraceCallback();

    private EventHandler m_EventHandler = new EventHandler();

    private TraceDataReceiver m_DataReceiver = new TraceDataReceiver();

    // configuration
    private TraceMode m_TraceMode = null;
    private int m_CaptureBlocks = DSTREAM_MAX_CAPTURE_BLOCKS;
    /**
     * -1 means no stop after trigger, the default; 0 to 99 are percentages.
     */
    private int m_PostTriggerCaptureSize = -1;
    private int m_PortWidth = -1;
    private ClockMode m_ClockMode = ClockMode.Clock_DDR;
    private boolean m_WrapOnFull = true;
    private static final String m_PortMode = "Mode_Normal"; //$NON-NLS-1$

    // status
    private boolean m_ConfigDirty = false;
    private int m_StatusEventTimeout = 10000;
    private int m_BlocksCaptured = 0;
    private boolean m_BufferWrapped = false;
    private int m_TriggerBlock = -1;
    ITraceListener.StopReason m_StopReason;
    private boolean m_StripHalfWordSyncs = true;

    /**
     * Cleared for good if the mapper reports the driver has no ID map support.
     */
    private boolean m_HasSourceMapper = true; // enabled by default, can be overridden with TRACE_SEARCH_ENABLE
    private DSTREAMSourceMapper m_SourceMapper;
    /**
     * Per stream ID, the bytes requested and the reads made since data for it was last found. An
     * entry is removed as soon as a read returns data.
     */
    private static class SourceReadMissInfo
    {
    	int reads = 0;
    	long size = 0;
    }
    private Map<Integer, SourceReadMissInfo> m_SourceReadMissInfo = new HashMap<Integer, SourceReadMissInfo>();
    /**
     * Default limits for a likely miss: 512 KiB requested or 16 reads without data.
     */
    private long m_SourceReadMissLikelySizeThreshold = 512*1024;
    private int  m_SourceReadMissLikelyReadsThreshold = 16;

    static class TraceDataReceiver
    {
        void handleEvent(TraceEvent event)
        {
            m_IncomingData.add(event);
        }

        /**
         * Waits up to the data timeout for one event. It returns null on timeout, throws
         * DTSLException for a failure event, and returns the data bytes for a data event.
         */
        byte[] receiveData() throws InterruptedException, DTSLException
        {
            TraceEvent event = m_IncomingData.poll(getDataTimeout(), TimeUnit.MILLISECONDS);

            if (event == null)
                throw new DTSLException(Messages.DATA_READ_TIMEOUT);

            if (event instanceof TraceDataFailureEvent) {
                TraceDataFailureEvent dataFailureEvent = (TraceDataFailureEvent)event;
                throw new DTSLException(Messages.DSTREAM_DATA_FAILURE
                        .format(dataFailureEvent.message, dataFailureEvent.errorCode));
            }

            if (event instanceof TraceDataEvent) {
                TraceDataEvent dataEvent = (TraceDataEvent)event;
                return dataEvent.data;
            }

            throw new RuntimeException("Unexpected event waiting for read data"); //$NON-NLS-1$
        }

        synchronized void setDataTimeout(int timeout)
        {
            m_DataTimeout = timeout;
        }

        synchronized int getDataTimeout()
        {
            return m_DataTimeout;
        }

        private int m_DataTimeout = 10000;
        private BlockingQueue<TraceEvent> m_IncomingData = new LinkedBlockingQueue<TraceEvent>();
    };

    class EventHandler implements Runnable {
        EventHandler()
        {

        }

        /**
         * Creates a new thread on each call; stop joins it and clears the reference so a later
         * connect can start another.
         */
        void start()
        {
            synchronized (this) {
                m_Running = true;
                m_Thread = new Thread(this, "DSTREAM event");
                m_Thread.start();
            }
        }

        void stop()
        {
            synchronized (this) {
                // Clearing the flag and notifying under the handler's monitor wakes getEvent. The
                // join waits until the thread has left run.
                m_Running = false;
                this.notify();
            }

            if (m_Thread != null) {
                try {
                    m_Thread.join();
                } catch (InterruptedException e) {

                } finally {
                    m_Thread = null;
                }
            }
        }

        synchronized void push(TraceEvent event)
        {
            m_EventQueue.add(event);
            notify();
        }

        @Override
        public void run()
        {
            while (true) {

                TraceEvent event = getEvent();
                if (event == null)
                    break;

                if (event instanceof TraceStatusEvent) {
                    handleStatusEvent((TraceStatusEvent) event);

                } else if (event instanceof TraceOpaqueStatusEvent) {
                    handleOpaqueStatusEvent((TraceOpaqueStatusEvent) event);
                }
            }
        }

        private synchronized TraceEvent getEvent()
        {
            try {
                // Once stopped, null is returned even if events are still queued, so those events
                // are never handled.
                while (m_Running && m_EventQueue.isEmpty())
                    this.wait();

                if (!m_Running)
                    return null;

                return m_EventQueue.poll();

            } catch (InterruptedException e) {
                return null;
            }
        }

        private Thread m_Thread;
        private boolean m_Running = false;
        private Queue<TraceEvent> m_EventQueue = new LinkedList<TraceEvent>();
    }

    @Override
    public boolean canQueryCaptureSizeWhenRunning()
    {
        return true;
    }

    @Override
    public boolean captureIsViaTpiuOrEts()
    {
        return true;
    }

    @Override
    protected int getProgressMessageInterval()
    {
        return 250;
    }

    @Override
    public TraceDataFormat getSourceDataFormat(int streamID)
    {
    	switch (getTraceMode())
    	{
    	case Continuous:
    		// Stream IDs -1, 0 and -2 select the raw, frame-synced and plain CoreSight forms of
    		// the whole buffer. Any other ID is a single source's data.
    		if (streamID == -1)
    			return TraceDataFormat.DSTREAM_CORESIGHT;
    		else if (streamID == 0)
    			return TraceDataFormat.CORESIGHT_FRAME_SYNC;
    		else if (streamID == -2)
    			return TraceDataFormat.CORESIGHT;
    		else
    			return TraceDataFormat.SOURCE_DATA;
    	case Raw:
    		// Raw mode has only the undecoded buffer under -1; every other ID gives source data.
    		if (streamID == -1)
    			return TraceDataFormat.DSTREAM_NON_CORESIGHT;
    		else if (streamID == 0)
    			return TraceDataFormat.SOURCE_DATA;
    		else if (streamID == -2)
    			return TraceDataFormat.SOURCE_DATA;
    		else
    			return TraceDataFormat.SOURCE_DATA;
    	}
    	
    	return TraceDataFormat.SOURCE_DATA;
    	
    }

    static final String METADATA_DSTREAM_BITS_PER_RECORD = "bitsPerRecord";
    
    @Override
    public synchronized Map<String,String> getMetadata(int streamID)
    {
    	Map<String,String> metadata = super.getMetadata(streamID);
    	
    	// Only the raw non-CoreSight stream, ID -1 in Raw mode, needs bits per record to be
    	// decoded.
    	if (getSourceDataFormat(streamID).equals(TraceDataFormat.DSTREAM_NON_CORESIGHT))
    	{
    		metadata.put(METADATA_DSTREAM_BITS_PER_RECORD, Integer.toString(getBitsPerRecord()));
    	}

    	return metadata;
    }

	@Override
	public synchronized long getRecommendedReadSize() {
		// Defaults to 1 MiB; a USB transport raises it to 4 MiB. A driver error keeps the default.
		long rSize = 1024*1024;
		
	    if(m_Trace != null)
	    {
	    	try{
				String transport = m_Trace.getConfigItem(m_TraceConn, "RDDI_TRANSPORT");
				if(transport.equalsIgnoreCase("USB"))
					rSize = 4096*1024;
				else if(transport.equalsIgnoreCase("TCP"))
					rSize = 1024*1024;
			} catch (RDDIException e) {}
	    }
	
	    return rSize;
	}


	@Override
	ITraceSearch makeTraceSearch()
	{
		return new TraceSearch();
	}
	
	class TraceSearch implements ITraceSearch
	{

		@Override
		public boolean hasStreamIDSearch()
		{
			// The ID search works only on continuous CoreSight capture with the mapper enabled.
			if (m_TraceMode.equals(TraceMode.Continuous))
				return m_HasSourceMapper;
			else
				return false;
		}

		public boolean hasPresenceMap()
		{
			return hasStreamIDSearch();
		}

		@Override
		public synchronized long findNextOccurrence(
				Set<Integer> streamIDs,
				long position,
				long size) throws DTSLException
		{
			checkNotActive();
			
			if (!m_HasSourceMapper)
				return position;
			
			if (!m_TraceMode.equals(TraceMode.Continuous))
				return position;	// can't search in non-continuous mode

			// The whole-buffer IDs -2, 0 and -1 match every block, so no block can be skipped.
			if (streamIDs.contains(-2) ||
					streamIDs.contains(0) ||
					streamIDs.contains(-1))
				return position;	// can't search when any of these special IDs are requested
			
	        // Block bounds are clipped to the blocks captured, so a range past the end asks the
	        // mapper for fewer blocks or none.
	        int startBlock = Math.min((int)(position / DSTREAM_BLOCK_SIZE),m_BlocksCaptured);
	        int endBlock = Math.min((int)((position + size + DSTREAM_BLOCK_SIZE - 1) / DSTREAM_BLOCK_SIZE),m_BlocksCaptured);
	        int numBlocks = endBlock - startBlock;
	        
	        try
	        {
	        	int foundBlock = m_SourceMapper.findNextOccurrence(streamIDs, startBlock, numBlocks);
	        	// The mapper returns a block index, or a negative value when none of the IDs was
	        	// found in the range.
	        	if (foundBlock >= 0)
	        		return Math.max(position, (long) foundBlock * DSTREAM_BLOCK_SIZE);	// never go back before requested position
	        	else
	        	{
	        		// In the "not found" case, default to requesting at least the most recent 4 blocks.

	        		if (position > (m_BlocksCaptured - 4) * (long) DSTREAM_BLOCK_SIZE)
	        			return Math.max(position, (m_BlocksCaptured - 4) * DSTREAM_BLOCK_SIZE);
	        		// The last 4 blocks are always read. With 100 blocks captured that tail starts
	        		// at 49152; a range ending at or before it returns -1, and one crossing it
	        		// returns 49152.
	        		if (position+size <= (m_BlocksCaptured - 4) * (long) DSTREAM_BLOCK_SIZE)
	        			return -1;
	        		else
	        			return Math.min(position+size, (m_BlocksCaptured - 4) * (long) DSTREAM_BLOCK_SIZE);
	        	}
	        }
	        catch (DSTREAMSourceMapper.DSTREAMIDMapNotSupportedException e)
	        {
	        	// The driver has no ID map, so searching is turned off and later reads fall back
	        	// to plain reads.
	        	m_HasSourceMapper = false;
	        	return position;
	        }
		}
		
		private Map<Integer,SizedBitSet> doGetSourceDataPresence(
				Set<Integer> streamIDs,
				long position,
				long size,
				int resolution) throws DTSLException
		{
			checkNotActive();

			if (!m_HasSourceMapper)
				return Collections.emptyMap();
			
			if (!m_TraceMode.equals(TraceMode.Continuous))
				return Collections.emptyMap();	// can't search in non-continuous mode

			// One map bit covers at least 4 blocks, 2048 bytes, and must be a power of two; for
			// example, a resolution of 8192 gives a sample factor of 4 mapper entries per bit.
			if (!Numbers.isPowerOfTwo(resolution) || resolution < DSTREAM_BLOCK_SIZE*4)
				// Maximum for DSTREAM is 4 blocks per bit
				throw new DTSLException(Messages.NOT_SUPPORTED);
			
			if (position % resolution != 0)
				// request is not of whole bits in map
				throw new DTSLException(Messages.NOT_SUPPORTED);
			
	        int startBlock = Math.min((int)(position / DSTREAM_BLOCK_SIZE),m_BlocksCaptured);
	        int endBlock = Math.min((int)((position + size + DSTREAM_BLOCK_SIZE - 1) / DSTREAM_BLOCK_SIZE),m_BlocksCaptured);
	        int numBlocks = endBlock - startBlock;
	        
	        int sampleFactor = resolution / (DSTREAM_BLOCK_SIZE*4);
	        
        	return m_SourceMapper.buildPresenceMap(streamIDs, startBlock, numBlocks, sampleFactor);
		}
			
		public Map<Integer,SizedBitSet> getSourceDataPresence(
				long position, 
				long size, 
				int resolution) throws DTSLException
		{
			// A null set is passed straight to the mapper to mean all stream IDs.
			return doGetSourceDataPresence(null, position, size, resolution);
		}

		public Map<Integer,SizedBitSet> getSourceDataPresence(
				Set<Integer> streamIDs,
				long position, 
				long size, 
				int resolution) throws DTSLException
		{
			return doGetSourceDataPresence(streamIDs, position, size, resolution);
		}
		
	}

	public void clearIDMap() throws DTSLException
	{
		// Rebuilds the mapper for the current block count and forgets miss statistics, which refer
		// to the old capture.
		if (m_SourceMapper != null)
			m_SourceMapper.reset(m_BlocksCaptured);
		m_SourceReadMissInfo.clear();
	}
	
    @Override
    public synchronized void getSourceData(Map<Integer, ByteBuffer> sources, long position, long size)
            throws IndexOutOfBoundsException, DTSLException
    {
    	checkNotActive();
    	
    	if (sources.isEmpty())
    		throw new DTSLException(Messages.NO_SOURCES);
    	
    	if (position < 0 || size < 0)
    		throw new IndexOutOfBoundsException();

		ITraceSearch traceSearch = getTraceSearch(); 
		
		// The search runs only when supported and when doTraceSearch judges it worthwhile for
		// these IDs and this range.
		if (traceSearch.hasStreamIDSearch() && doTraceSearch(sources.keySet(), position, size))
		{
    		long foundPosition = traceSearch.findNextOccurrence(sources.keySet(), position, size);
    		
    		if (foundPosition < 0)
    		{
    			// valid section with no data present in requested sources
	    		for (ByteBuffer buf : sources.values())
	    			buf.position(0);	// empty buffer for each requested source
	    		
	    		return;
    		}
    		else
    		{
    			// Shrinks the request by the bytes skipped; for example, position 0 and size 65536
    			// with data found at 8192 become position 8192 and size 57344.
    			size = size - (foundPosition - position);
    			position = foundPosition;
    		}
    	}
		
    	super.getSourceData(sources, position, size);
    	
    	for (java.util.Map.Entry<Integer, ByteBuffer> sourceData : sources.entrySet())
    	{
    		// A buffer still at position 0 got no bytes, so the miss is counted with the size
    		// actually requested after any skip.
    		if (sourceData.getValue().position() == 0)
    		{
    			// read failed to find this stream ID in the data
    			SourceReadMissInfo missInfo = m_SourceReadMissInfo.get(sourceData.getKey());
    			if (missInfo == null)
    			{
    				missInfo = new SourceReadMissInfo();
    				m_SourceReadMissInfo.put(sourceData.getKey(), missInfo);
    			}
    			
    			missInfo.size += size;
    			missInfo.reads++;
    		}
    		else
    			// data found for this stream ID
    			m_SourceReadMissInfo.remove(sourceData.getKey());
    	}
    }
    
	private boolean doTraceSearch(Set<Integer> sources, long position, long size) throws DTSLException
	{
		// don't trace search for "all data" modes
		if (sources.contains(-2) ||
				sources.contains(0) ||
				sources.contains(-1))
			return false;
		
        // The same clipped block range as findNextOccurrence, used to ask whether the map entries
        // are already held.
        int startBlock = Math.min((int)(position / DSTREAM_BLOCK_SIZE),m_BlocksCaptured);
        int endBlock = Math.min((int)((position + size + DSTREAM_BLOCK_SIZE - 1) / DSTREAM_BLOCK_SIZE),m_BlocksCaptured);
        int numBlocks = endBlock - startBlock;

    	if (m_SourceMapper.areMapEntriesFetched(startBlock, numBlocks))
    	{
    		return true;	// we have the map, so we know we'll succeed
    	}
    	else
    	{
    		// Below 1 MiB, that is 2048 blocks, fetching the map is not worth it, so the read goes
    		// ahead without a search.
    		if (m_BlocksCaptured * (long) DSTREAM_BLOCK_SIZE < 1024*1024)
    		{
    			return false;   		// if trace is fairly small then don't search by default for this read
    		}
    		else
    		{
    			// check for "almost certain miss" heuristics
    			
    			int sourcesLikelyToMiss = 0;
    			
    			for (int id : sources)
    			{
    				SourceReadMissInfo missInfo = m_SourceReadMissInfo.get(id);
    				if (missInfo == null)
    					continue;	// no info yet, couldn't be unlikely
    				
    				// A stream counts as likely to miss once its missed bytes or its missed reads
    				// pass the configured limits.
    				if (missInfo.size >= m_SourceReadMissLikelySizeThreshold || missInfo.reads >= m_SourceReadMissLikelyReadsThreshold)
    					sourcesLikelyToMiss += 1;
    			}
    			
    			// The search is chosen when every requested stream is likely to miss, or when the
    			// read is 1 MiB or more.
    			if (sourcesLikelyToMiss == sources.size())
    				return true;		// every requested source is likely to miss, so search
    			
    			else if (size >= 1024*1024)
    				return true;		// large reads are searched too
    			
    			else
    				return false;    			// ... else default to straight read
    		}
    	}
	}
	
}

// EOF DSTREAMTraceCapture.java
