package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.text.IMessage;

import java.util.Optional;

/**
 * A base class for classes that wish to use a formatter and where that
 * formatter has to be started/flushed manually.
 */

public abstract class ConnectableFormattingFlushingTraceDevice extends ConnectableTraceDevice {
	
	private boolean m_enabled;
	/**
	 * Set by postConnect and never cleared in this class.
	 */
	protected boolean m_connected;
	/**
	 * Empty unless a subclass assigns one. Every formatter helper below does nothing when it is
	 * empty.
	 */
	protected Optional<TraceFormatter> m_formatter  = Optional.empty();


    /**
     * Constructor
     *
     * @param configuration IPE Configuration interface.
     * @param deviceNo      Device ID to be used in top-level memory map.
     * @param name          Name.
     * @throws DTSLException
     */
    public ConnectableFormattingFlushingTraceDevice(IConfiguration configuration,
                                             int deviceNo, String name)
                                                     throws DTSLException {
        super(configuration, deviceNo, name);

        m_enabled = false;
	}

	public void setEnabled(boolean enable) { m_enabled = enable; }
	public boolean getEnabled() { return m_enabled; }
	
	
	/**
	 * Flush the formatter on post connect (for discontinuities) 
	 */
	@Override
	public void postConnect() throws DTSLException {
		
		// Flushing comes first; if it throws, m_connected stays false.
		flushFormatter();
		m_connected = true;
	}

	/**
	 * Starts trace on this device.
	 */
	@Override
	public abstract void traceStart(ITraceCapture traceCapture) throws DTSLException;


	/**
	 * Stops trace on this device.
	 */
	@Override
	public abstract void traceStop(ITraceCapture traceCapture) throws DTSLException;
	
	
	/**
	 * Read/modify/write of a register with an error message on failure. 
	 * 
	 * @param id register
	 * @param mask
	 * @param val
	 * @param dtslMessageOnFailure
	 * @throws DTSLException
	 */
	protected void dtslRmwRegister(int id, int mask, int val, IMessage dtslMessageOnFailure) throws DTSLException {
		int                       oldval;
		
		oldval = dtslReadRegister(id, dtslMessageOnFailure);
		// Only bits in mask change. Example: old 0xF0, mask 0x0C, val 0x04 writes 0xF4. A failure
		// on the read or the write gives the same message.
		dtslWriteRegister(id, ((oldval & ~mask) | (val & mask)), dtslMessageOnFailure);
	}

	
	/**
	 * Read a register with an error message on failure. 
	 * 
	 * @param id
	 * @param dtslMessageOnFailure
	 * @return The value of the register
	 * @throws DTSLException
	 */
	protected int dtslReadRegister(int id, IMessage dtslMessageOnFailure) throws DTSLException {				
		try {
			return readRegister(id);
		}
		catch (DTSLException ex1) {
			// The caller's message replaces the original, which is kept as the cause.
			throw new DTSLException(dtslMessageOnFailure, ex1);
		}
	}


	/**
	 * Write a register with an error message on failure. 
	 * 
	 * @param id
	 * @param val
	 * @param dtslMessageOnFailure
	 * @throws DTSLException
	 */
	protected void dtslWriteRegister(int id, int val, IMessage dtslMessageOnFailure) throws DTSLException {				
		try {
			writeRegister(id, val);	
		}
		catch (DTSLException ex1) {
			throw new DTSLException(dtslMessageOnFailure, ex1);
		}
	}

	
	/**
	 * @return The trace formatter used by this source (if it has one)
	 */
	public Optional<TraceFormatter> getFormatter() {
		return m_formatter;
	}
	
	/**
	 * Starts the formatter, if present, for the given capture.
	 * 
	 * @throws DTSLException
	 */
	protected void startFormatter(ITraceCapture traceCapture) throws DTSLException {
		if (m_formatter.isPresent()) {
			m_formatter.get().start(traceCapture);
		}
	}
	
	/**
	 * Flushes the formatter, if present.
	 * 
	 * @throws DTSLException
	 */
	protected void flushFormatter() throws DTSLException {
		if(m_formatter.isPresent()) {
			m_formatter.get().flush();
		} 
	}

	/**
	 * The actions to perform before the capture has started.
	 * 
	 * @throws DTSLException
	 */
	protected void preStartFormatter() throws DTSLException {}
	
	/**
	 * Set the formatter mode.
	 * 
	 * @param mode
	 */
	public void setFormatterMode(FormatterMode mode) {
		if (m_formatter.isPresent()) {
			m_formatter.get().setMode(mode);
		}
	}
	
	/**
	 * Get the formatter mode.
	 * 
	 * @return mode
	 */
	public FormatterMode getFormatterMode() {
		// Returns null when there is no formatter.
		if (m_formatter.isPresent()) {
			return m_formatter.get().getMode();
		}
		else {
			return null;
		}
	}
}
