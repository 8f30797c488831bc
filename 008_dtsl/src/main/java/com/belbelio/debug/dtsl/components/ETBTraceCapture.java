package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.debug.dtsl.interfaces.TraceDataFormat;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.util.HexNumberHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

/**
 * A class representing a trace capture device based on an ETB. The class mainly
 * manages the configuration and control of the ETB. It contains a
 *         {@link ConnectableDevice} in order to enable access to the ETB itself,
 *         and uses {@link PipelineFactory} to construct the pipeline of frame
 *         decoders for each data source.
 */
public class ETBTraceCapture extends ConnectableTraceCaptureBase {
	private static final Log s_Log = LogFactory.getLog(ETBTraceCapture.class);

	/** number of words in the ETB */
	private int  m_RAMDepth      = 0;

	/** limit on number of words in fetched trace */
	private long m_MaxCaptureWords = 0;
	
	/** true if this ETB has a formatter, false if it is a bypass-only ETB */
	private boolean m_hasFormatter = false;

	/** Reference to the ConnectableDevice for the ETB */
	private ConnectableDevice m_ETB; // dependency

	/** true if the runtime configuration of the ETB changed since last commited */
	boolean m_ConfigDirty = true;
	
	/** Percentage of trace after trigger*/
	private int        m_PostTriggerCaptureSize = -1;
	/** Formatter mode control */
	private FormatterMode m_FormatterMode = null;

	/** buffer write position */
	private int m_WritePos = 0;
	/** has buffer wrapped */
	private boolean m_Wrapped = false;
	/** trigger position. -1 if not triggered */
	private long m_TriggerPos = -1;

	/** store buffer data in between reading words from buffer and pushing to pipleline decoder */
	private byte[] m_BufData = null;

	/** How often the status thread should poll the ETB, in ms */
	private int m_PollInterval = 100;

	/** Status thread */
	Thread m_StatusThread;

	/** Size of the Bypass mode footer */
	static final int BYPASS_FOOTER_SIZE = 32;

	/** returned by {@link #getMetadata(int)} if TraceDataFormat is {@link TraceDataFormat#ETB_BYPASS} */
	static final String METADATA_ETB_BYPASS_FOOTER_SIZE = "bypassFooterSize";

	/**
	 * Constructor for this class
	 * 
	 * @param configuration
	 *            the DTSL configuration which contains this trace capture.
	 * @param deviceNo
	 *            an unique identifier for this trace capture, within the DTSL
	 *            configuration.
	 * @param name
	 *            name for this trace capture.
	 * @throws DTSLException
	 */
	public ETBTraceCapture( IConfiguration configuration, int deviceNo, String name ) throws DTSLException {
		// The ETB device is created here, but nothing touches the hardware until connect().
		super( configuration, name );

		m_ETB = createETBDevice( configuration, deviceNo, name );
	}

	/** {@inheritDoc} */
	@Override
	public void connect() throws DTSLException {
		// A second connect() is rejected rather than reconnecting over the open ETB connection.
		if (isConnected()) {
			throw new DTSLException( Messages.TRACE_CAPTURE_ALREADY_CONNECTED.format( getName() ) );
		}

		try {
			// On failure, disconnect() also stops a status thread that doConnect() may already
			// have started, so a later connect() starts from a clean state.
			doConnect();
		} catch (DTSLException e) {
			// Cleanup if connection fails
			disconnect();
			throw new DTSLException(Messages.CONNECTION_FAILED.format(getName()), e);
		}
		super.connect();
	}

	/**
	 * Order matters. Capabilities must be read before the formatter-mode check, because only ETBs
	 * with a formatter need a mode. RAM depth must be known before commitRuntimeConfig() computes
	 * the post-trigger word count.
	 */
	private synchronized void doConnect() throws DTSLException {

		m_ETB.connect();
		checkETBCapabilities();
		startStatusThread();

		// in case setFormatterMode() has not been called
		if (m_hasFormatter && m_FormatterMode == null) {
			throw new DTSLException(Messages.ETB_FORMATTER_MODE_NOT_SET);
		}

		// RAM depth register
		m_RAMDepth = m_ETB.readRegister(1);
		// Every connect resets the capture limit to the whole RAM, replacing any value set earlier
		// through setMaxCaptureSize().
		m_MaxCaptureWords = m_RAMDepth;

		commitRuntimeConfig();
	}

	/** {@inheritDoc} */
	@Override
	public void disconnect() {
		synchronized (this) {
			m_ETB.disconnect();
			// Wakes the status thread from wait() so it sees the ETB disconnected and leaves its
			// loop. Without this, the join in stopStatusThread() could block forever while capture
			// is inactive.
			notify();
		}

		try {
			// Called outside the monitor, because the status thread must reacquire the monitor to
			// return from wait() before it can finish.
			stopStatusThread();
		} catch (DTSLException e) {
			// Ignore
		}
		super.disconnect();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean isConnected()  {
		return m_ETB.isConnected();
	}

	/**
	 * @see com.belbelio.debug.dtsl.components.ConnectableDevice#postConnect()
	 */
	@Override
	public synchronized void postConnect() throws DTSLException {
		m_ETB.postConnect();
	}

	/**
	 * @see com.belbelio.debug.dtsl.components.ConnectableDevice#preDisconnect()
	 */
	@Override
	public synchronized void preDisconnect() throws DTSLException {
		m_ETB.preDisconnect();
	}

	@Override
	public boolean hasPersistentTrace() {
		return false;
	}

	public synchronized ConnectableDevice createETBDevice(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		return new ConnectableDevice(configuration, deviceNo, name);	
	}

	/**
	 * @return the {@link IDevice} implementing the ETB.
	 */
	public synchronized IDevice getETB() {
		return m_ETB;
	}

	/**
	 * Check to see what kind of ETB we have, e.g. to see if it has a Formatter
	 * Retrieves the REGMAP capabilities block and looks for the registers we're interested in.
	 */
	private void checkETBCapabilities() throws DTSLException {
		try {
			// REGMAP entries are word pairs. The low nibble of the first word selects how the
			// second word is read: 0xF gives a 16-bit value and mask, 1 gives a 16-bit offset and
			// size. A trailing odd word is ignored.
			int[] regMap = getCapabilitiesBlock(RDDI_CAP_ID.RDDI_CAP_REGMAP);

			boolean hasFFCR = false;
			boolean hasFFSR = false;

			for (int i=0; i<(regMap.length-1); i+=2) {
				switch ((regMap[i] & 0xF)) {
				case 0xF:
					int value = regMap[i+1] & 0xffff;
					int mask  = (regMap[i+1] >> 16) & 0xffff;

					if ((0xC1 & mask) == value) {
						hasFFCR = true;
					}
					if ((0xC0 & mask) == value) {
						hasFFSR = true;
					}
					break;
				case 1:
					int offset = regMap[i+1] & 0xffff;
					int size   = (regMap[i+1] >> 16) & 0xffff;

					// A range entry covers a register when offset <= reg < offset + size. For
					// example, offset 0xC0 with size 2 covers both 0xC0 and 0xC1.
					if ((offset <= 0xC1) && 
					    (offset + size > 0xC1)) {
						hasFFCR = true;
					}
					if ((offset <= 0xC0) && 
					    (offset + size > 0xC0)) {
						hasFFSR = true;
					}
					break;
				}
			}
			// Only an ETB exposing both 0xC1 (FFCR) and 0xC0 (FFSR) counts as having a formatter;
			// otherwise it is treated as bypass-only.
			m_hasFormatter = hasFFCR && hasFFSR;
		} catch (DTSLException e) {
			throw new DTSLException(Messages.CAPABILITIES_FAILED.format(getName()), e);
		}
	}

	int[] getCapabilitiesBlock(RDDI_CAP_ID blockID) throws DTSLException {
		// do one read to get the data, then check to see if the block
		// is larger than the temporary buffer size, if yes then
		// re-read with a larger buffer
		int[] blockData = new int[256];
		int[] blockDataUsed = new int[1];

		try {
			m_ETB.getCapabilities(blockID, blockData, blockDataUsed);
		} catch (NativeException e) {
			// error code 5: buffer too small
			if (e.getRDDIErrorCode() == 5) {
				blockData = new int[blockDataUsed[0]];
				m_ETB.getCapabilities(blockID, blockData, blockDataUsed);
			} else {
				throw e;
			}
		}
		// Trims the result to the entries actually filled, so callers can rely on length.
		return Arrays.copyOf(blockData, blockDataUsed[0]);
	}

	/**
	 * Write the runtime configuration to the ETB
	 */
	private void commitRuntimeConfig() throws DTSLException {
		try {
			// set post trigger capture size (trigger counter register)
			Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();
			// Register 7 is the trigger counter. It is loaded with the number of words to capture
			// after the trigger.
			seq.add(7, getPostTriggerWords());
			m_ETB.writeRegisterSequence( seq );

			// Cleared only after a successful write, so a failed commit is retried at the next
			// preStart().
			m_ConfigDirty = false;
		} catch (DTSLException e) {
			throw new DTSLException( Messages.DEVICE_CONFIGURATION_FAILED.format( getName() ), e );
		}
	}

	/**
	 * @return post trigger words
	 */
	private int getPostTriggerWords() {
		int triggerWords = 0;
		if (postTriggerCaptureRequired()) {
			// Example: RAM depth 1024 at 25% gives 256 words. A nonzero percentage that rounds
			// down to 0 still gives 1 word. The result is 0 when no post-trigger size is set (-1).
			triggerWords = (m_RAMDepth * m_PostTriggerCaptureSize) / 100;
			if (triggerWords == 0) {
				triggerWords = 1;
			}
		}
		return triggerWords;
	}
	
	/**
	 * @return FFCR register control value
	 */
	protected int getFormatterCtrlVal() {
		int fmtMode = 0;

		// m_FormatterMode must not be null here. Callers only reach this with a formatter present,
		// and doConnect() refuses to connect in that case without a mode.
		switch (m_FormatterMode) {
		case BYPASS:
			fmtMode =  0;
			break;
		case NORMAL:
			fmtMode =  1;
			break;
		case CONTINUOUS:
			fmtMode =  3;
			break;
		}

		fmtMode |= (0x1 << 5); // EnFC
		// Example: NORMAL gives 0x1 | 0x20 | 0x300 = 0x321.
		fmtMode |= (0x3 << 8); // EnFT | EnTI
		return fmtMode;
	}

	/**
	 * Write the configuration to the ETB if it has changed.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void preStart() throws DTSLException {
		// commit the runtime configuration if it changed in between disconnect and connect
		// or we need to refresh the TRG register for post trigger capture
		if (m_ConfigDirty || postTriggerCaptureRequired())
			commitRuntimeConfig();

		super.preStart();
	}
	
	/**
	 * @return true if post trigger capture size is set.
	 */
	protected boolean postTriggerCaptureRequired() {
		if (m_PostTriggerCaptureSize != -1)
			return true;
		return false;
	}
	
	/**
	 * Starts capturing trace.
	 */
	@Override
	protected synchronized void startTraceCapture() throws DTSLException {
		try {
			Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();

			if (m_hasFormatter) {
				// FFCR is written with the base value first, then again with bit 12 added only
				// when post-trigger capture is set.
				seq.add(0xC1, getFormatterCtrlVal()); // FFCR
				if (postTriggerCaptureRequired())
					seq.add(0xC1, getFormatterCtrlVal() | (0x1 << 12));
			}
			// The write pointer is reset before capture is enabled, so each run fills the RAM from
			// word 0.
			seq.add(6,0); // write pointer
			seq.add(8,1); // control: enable capture
			
			m_ETB.writeRegisterSequence(seq);
		} catch (DTSLException e) {
			throw new DTSLException(Messages.CAPTURE_START_FAILED, e);
		}
	}
	
	@Override
	protected void flushTrace() throws DTSLException {
		// A bypass-only ETB has no formatter to flush.
		if (m_hasFormatter)
			stopFormatter();
	}

	/**
	 * Stops the trace capture, reads the buffer position and works out the
	 * trigger position.
	 */
	@Override
	protected synchronized void stopTraceCapture() throws DTSLException {
		try {
			// stop the trace capture
			m_ETB.writeRegister(8, 0);

			// read buffer position
			int status = m_ETB.readRegister(3);
			updatePosition(status);
			boolean triggered = getTriggered(status);

			// clear existing buffer, in case "getTraceDataAvailable" returns 0
			// but we have data in buf from previous fetches (new data is added to buf) 
			m_BufData = null;

			if (triggered) {
				// get trigger counter when capture stopped.
				// downcounter, relim toward 0
				int trgCounter = m_ETB.readRegister(7);
				long dataAvailable = getTraceDataAvailable();
				if (dataAvailable > 0) {
					// Words written after the trigger are (loaded count - remaining count).
					// Example: 4096 bytes available, 256 words loaded, counter at 0 gives 4096 -
					// 1024 = 3072. A negative result is clamped to 0.
					m_TriggerPos = dataAvailable - ((getPostTriggerWords() - trgCounter) * 4);
					if (m_TriggerPos < 0) {
						m_TriggerPos = 0;
					}
				}
			} else {
				m_TriggerPos = -1;
			}
		} catch (DTSLException e) {
			throw new DTSLException(Messages.CAPTURE_STOP_FAILED, e);
		}
	}

	/**
	 * Stop formatter
	 * 
	 * Does not write post trigger counter,
	 * assumes control register has already been set up
	 * 
	 * @throws DTSLException
	 */
	private void stopFormatter() throws DTSLException {
		
		int ffcrVal = getFormatterCtrlVal();

		// flush
		Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();
		// Bit 12 is set in its own write before bit 6 (FlushMan) is added. The flush is therefore
		// requested with bit 12 already in effect.
		ffcrVal |= (0x1 << 12);				// FonMan
		seq.add(0xC1, ffcrVal);
		ffcrVal |= (0x1 << 6); 				// FlushMan
		seq.add(0xC1, ffcrVal);
		m_ETB.writeRegisterSequence(seq);
		
		// Flush completion is awaited before the formatter-stopped check.
		waitForFlushToComplete();
		waitForFormatterToStop();
	}

	/**
	 * Poll FFCR up to 10 times for flush to complete
	 */
	private void waitForFlushToComplete() throws DTSLException {
		// At most 10 back-to-back reads with no delay. On timeout this only logs a warning and
		// stopping continues.
		for (int i=0; i<10; i++) {
			int ffcr = m_ETB.readRegister(0xC1);
			if ((ffcr & (1<<6)) == 0) {
				return;
			}
		}
		s_Log.warn(Messages.FAILED_TO_COMPLETE_MANUAL_FLUSH);
	}
	
	/**
	 * Poll FFSR up to 10 times for formatter to stop 
	 */
	private void waitForFormatterToStop() throws DTSLException {
		// As with the flush wait, timing out only logs a warning. FFSR bit 1 set means the
		// formatter has stopped.
		for (int i=0; i<10; i++) {
			int ffsr = m_ETB.readRegister(0xC0);
			if ((ffsr & (1<<1)) != 0) {
				return;
			}
		}
		s_Log.warn(Messages.FAILED_TO_STOP_FORMATTER);
	}
	
	/**
	 * run status thread
	 */
	synchronized void checkStatus() {
		try {
			// Runs on the status thread while holding this object's monitor. wait() releases it.
			// When inactive, the thread sleeps until notified. When active, it polls every
			// m_PollInterval ms. Any exception ends the thread silently.
			while (isConnected()) {
				if (isActive()) {
					// wait on notify when connecting / capture stopping
					wait(m_PollInterval);
				} else {
					wait();
				}
				if (isActive()) {
					int status = m_ETB.readRegister(3);
					updatePosition(status);
					// Status bit 2 set makes the thread stop capture itself and report a TRIGGER
					// stop.
					if ((status & (0x1 << 2)) != 0) {
						// stop trace capture (which will also flush)
						stopCapture();
						notifyTraceStopped(ITraceListener.StopReason.TRIGGER, 0);
					}
				}
			}
		} catch (DTSLException e) {
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Updates to write position, wrap status.
	 */
	private void updatePosition( int status ) throws DTSLException {
		int      writePos = getWritePos();
		boolean  wrapped = getWrapped(status);

		// Listeners are only notified when the write position or wrap state changes, so idle polls
		// produce no events.
		if (m_WritePos != writePos || m_Wrapped != wrapped) {
			// store new write pos value, and notify listeners 
			m_WritePos = writePos;
			m_Wrapped = wrapped;

			notifyOfProgressEvent(new TraceProgressStatusEvent(getTraceDataAvailable(), getMaxCaptureSize(), 1, wrapped, wrapped, getTriggered(status)));
		}
	}
	
	/**
	 * @param status - value of ETB_STS
	 * @return true if the ETB trace wrapped
	 */
	private static boolean getWrapped(int status) {
		// Bit 0 of register 3 is the wrap flag and bit 1 the trigger flag (see getTriggered).
		if ((status & 0x1) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * reads write pointer register
	 * @return current write position
	 */
	private int getWritePos() throws DTSLException {
		return m_ETB.readRegister(6);
	}
	
	/**
	 * @param status - value of ETB_STS
	 * @return true if trace has been triggered
	 */
	private static boolean getTriggered(int status) {
		if ((status & 0x2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the maximum trace that will be returned 
	 * in bytes. Rounded down to word.
	 */
	@Override
	public synchronized long getMaxCaptureSize() {
		return m_MaxCaptureWords * 4;
	}

	@Override
	public synchronized long setMaxCaptureSize( long size ) throws DTSLException {
		// Negative sizes are rejected and sizes above the RAM are clamped. The result is rounded
		// down to whole words, e.g. 4099 with 1024 words of RAM gives 4096. Before connect the RAM
		// depth is 0, so every size becomes 0.
		if (size < 0) {
			throw new DTSLException( Messages.INVALID_CAPTURE_SIZE.format( HexNumberHelper.toHexString(size) ) );
		} else if (size > m_RAMDepth * 4) {
			size = m_RAMDepth * 4;
		}

		m_MaxCaptureWords = (size / 4);

		// change here does NOT need to be written to ETB (it is clamped before fetching trace)

		size = m_MaxCaptureWords * 4;
		return size;
	}

	@Override
	public synchronized int getPostTriggerCaptureSize() {
		return m_PostTriggerCaptureSize;
	}

	@Override
	public synchronized void setPostTriggerCaptureSize(int size) {
		// Values of 100 or more throw. -1 means no post-trigger capture.
		if (size >= 100) 
			throw new IndexOutOfBoundsException();
		// Marks the configuration dirty so the new trigger count is written before the next start.
		m_PostTriggerCaptureSize = size;
		m_ConfigDirty=true;
	}

	@Override
	public synchronized long getCaptureSize() throws DTSLException {
		checkNotActive();
		return getTraceDataAvailable();
	}

	@Override
	public synchronized long getNewCaptureSize() throws DTSLException {
		// not snapshot capable, so cannot just fetch part of the buffer
		// that has changed. Changed part of buffer would be smaller
		// than the entire buffer would be.
		return getCaptureSize();
	}

	@Override
	public synchronized boolean hasWrapped() throws DTSLException {
		checkNotActive();
		return m_Wrapped;
	}

	@Override
	public synchronized void clearTrace() throws DTSLException {
		checkNotActive();

		// Only local state is reset; no register is written. The ETB write pointer itself is reset
		// at the next start.
		m_WritePos = 0;
		m_Wrapped  = false;
		m_TriggerPos = -1;

		notifyTraceCleared();
	}

	@Override
	public synchronized long getTriggerPosition() throws DTSLException {
		checkNotActive();
		return m_TriggerPos;
	}

	@Override
	protected synchronized DataPipeline makeDataPipeline( Map<Integer, ByteBuffer> sources, long position, long size ) throws DTSLException {
		long bytesAvailable = getTraceDataAvailable();
		DataPipeline pipeline = null;

		// NORMAL and CONTINUOUS give CoreSight-formatted data. A formatter ETB in BYPASS gives
		// data with a 32-byte footer. An ETB without a formatter gives raw data.
		if (m_FormatterMode == FormatterMode.CONTINUOUS || 
		    m_FormatterMode == FormatterMode.NORMAL) {
			pipeline = PipelineFactory.makeCoreSightPipeline( bytesAvailable, sources, position, size );
		} else if (m_hasFormatter) {
			pipeline = PipelineFactory.makeETBBypassPipeline( bytesAvailable, BYPASS_FOOTER_SIZE, sources, position, size );
		} else {
			pipeline = PipelineFactory.makeRawPipeline( bytesAvailable, 1, sources, position, size );
		}
		
		return pipeline;
	}

	@Override
	protected synchronized void getDataFromBuffer(DataPipeline pipeline) throws DTSLException {
		// check to see if we an older copy of the data waiting
		if (m_BufData == null) {
			fetchTraceData();
		}
		// push data to pipeline
		pipeline.push (Arrays.copyOfRange( m_BufData, (int) pipeline.getReadStart(), (int) (pipeline.getReadStart() + pipeline.getReadSize())));
		pipeline.flush();
	}

	@Override
	protected long getTraceDataAvailable() {
		// ETB words available
		long wordsInBuffer = m_Wrapped ? m_RAMDepth : m_WritePos;
		// constrain to max capture word
		return Math.min (m_MaxCaptureWords, wordsInBuffer ) * 4;
	}

	/**
	 * Read trace data buffer
	 * @param startPos byte offset in the ETB RAM to start reading from
	 * @param len number of bytes to read
	 * @return the data read
	 * @throws DTSLException
	 */
	private byte[] readTraceData(int startPos, int len) throws DTSLException {
		byte[] bufData = new byte[len];
		try {
			byte[] buf = new byte[4096];
			int bytesLeft = bufData.length;
			int srcPos = startPos;
			int dstPos = 0;
			while (bytesLeft > 0) {
				// read wrapped buffer
				int thisChunk = Math.min(buf.length, bytesLeft);
				// A chunk is cut at the end of RAM and srcPos wraps to 0. Example: 4096-byte RAM,
				// start 3000, length 2000 reads 1096 bytes, then 904 bytes from 0.
				if ((srcPos + thisChunk) > (m_RAMDepth * 4)) {
					thisChunk = (m_RAMDepth * 4) - srcPos;
				}
				// Addresses are passed in words, so srcPos must stay word-aligned.
				m_ETB.memRead(0, srcPos/4, RDDI_ACC_SIZE.RDDI_ACC_WORD, 0, thisChunk, buf);

				System.arraycopy(buf, 0, bufData, dstPos, thisChunk);
				
				bytesLeft -= thisChunk;
				srcPos += thisChunk;
				srcPos %= (m_RAMDepth*4);
				dstPos += thisChunk;
			}
		} catch (DTSLException e) {
			throw new DTSLException(Messages.GET_DATA_FAILED.format(len), e);
		}
		return bufData;
	}
	
	/**
	 * Reads trace from ETB and stores it in the m_BufData member, mapping the RAM as a 
	 * circular buffer ending at the write position.
	 */
	private void fetchTraceData() throws DTSLException {

		int bytesAvailable = (int) getTraceDataAvailable();
		// The read ends at the write position. Adding the RAM depth keeps the left side
		// non-negative. Example: 1024 words, write pos 100, wrapped: (1124*4 - 4096) % 4096 = 400,
		// the oldest word. Unwrapped: (4496 - 400) % 4096 = 0.
		int startPos = (((m_RAMDepth + m_WritePos) * 4) - bytesAvailable) % (m_RAMDepth * 4);
		
		m_BufData = readTraceData(startPos, bytesAvailable);
	}

	/**
	 * set the status poll interval time
	 * 
	 * @param interval ms
	 */
	synchronized void setStatusPollInterval(int interval) {
		m_PollInterval = interval;
	}

	/**
	 * Set the formatter mode
	 * 
	 * @param mode
	 *            of capture
	 * @throws DTSLException
	 */
	public synchronized void setFormatterMode(FormatterMode mode) throws DTSLException {
		// don't let application change mode while connection is open
		if (isConnected())
			throw new DTSLException(Messages.ETB_CONFIG_CHANGE_OPEN_CONNECTION);

		m_FormatterMode = mode;
		m_ConfigDirty = true;
	}

	/**
	 * get the formatter mode
	 * 
	 * @return mode of capture
	 */
	public synchronized FormatterMode getFormatterMode() {
		return m_FormatterMode;
	}

	@Override
	public TraceDataFormat getSourceDataFormat(int streamID) {
		FormatterMode mode = getFormatterMode();
		if (mode == null)
			return TraceDataFormat.RAW;
		switch (mode) {
		case BYPASS:
			if (streamID == -1)
				return TraceDataFormat.ETB_BYPASS;
			else
				return TraceDataFormat.SOURCE_DATA;
		case NORMAL:
		case CONTINUOUS:
			// Stream IDs -1, 0 and -2 carry the formatted stream; any other ID is a decoded
			// source.
			if ((streamID == -1)||
			    (streamID == 0) ||
			    (streamID == -2))
				return TraceDataFormat.CORESIGHT;
			else
				return TraceDataFormat.SOURCE_DATA;
		}
		return TraceDataFormat.RAW;
	}

	@Override
	public Map<String, String> getMetadata(int streamID) {
		Map<String, String> metadata = super.getMetadata(streamID);

		if (getSourceDataFormat(streamID).equals(TraceDataFormat.ETB_BYPASS)) {
			metadata.put(METADATA_ETB_BYPASS_FOOTER_SIZE, Integer.toString(BYPASS_FOOTER_SIZE));
		}
		
		return metadata;
	}
	
	private void startStatusThread() {
		// The thread spends its life inside checkStatus(). It ends only when the ETB disconnects
		// or an exception occurs.
		m_StatusThread = new Thread(new Runnable() {
			@Override
			public void run() {
				checkStatus();
			}
		}, "ETB status thread");
		m_StatusThread.start();
	}

	private void stopStatusThread() throws DTSLException {
		Thread statusThread = null;

		// The field is cleared under the lock, so concurrent callers join the same thread at most
		// once.
		synchronized (this) {
			if (m_StatusThread != null) {
				statusThread = m_StatusThread;
				m_StatusThread = null;
			}
		}

		if (statusThread != null) {
			try {
				// join() happens outside the monitor, because checkStatus() needs it to return
				// from wait().
				statusThread.join();
			} catch (InterruptedException e) {
				throw new DTSLException(Messages.CAPTURE_STOP_FAILED, e);
			}
		}
	}
	
	@Override
	protected int getProgressMessageInterval() {
		// The on-device progress status message interval reflects status polling interval
		return m_PollInterval;
	}
}
