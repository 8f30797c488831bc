package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * A class representing a Coresight Address Translation Unit (CATU).
 * 
 * This class encapsulates the task of enabling and disabling the CATU, and that
 * is its main function. However, it also has methods to allow the mode of
 * the CATU to be changed.
 * 
 * If the CATU is enabled on connect (the default), it is enabled in the
 * currently selected mode when connecting and disabled when disconnecting.
 */
public class CATU extends ConnectableTraceDevice {
	/** Control Register address **/
	public static final int CONTROL      = 0x000;
	/** Mode Register address **/
	public static final int MODE         = 0x001;
	/** Status Register address **/
	public static final int STATUS       = 0x040;

	/** CONTROL register Enable bit */ 
	public static final int CONTROL_Enabled = 0x00000001;
	/** STATUS register Ready bit */ 
	public static final int STATUS_Ready = 0x00000100;
	/** MODE register translation mode field */
	public static final int MODE_Mode = 0x00000001;
	
	/**
	 * The modes supported by the CATU.
	 *
	 */
	public enum Mode {
		/** Passthrough mode, no translation is performed. */
		Passthrough(0),
		/** Address translation mode. */
		Translate(1);
		
		Mode(int value) {
			this.value = value;
		}
		
		private final int value;
		
		/**
		 * Returns the mode with the given value.
		 * 
		 * @param value the mode value to lookup
		 * @return the mode or <code>null</code> if the value is unsupported
		 */
		public static Mode valueOf(int value) {
			// This overloads the enum's valueOf(String); unknown numbers give null.
			for (Mode m : Mode.values()) {
				if (m.value == value) {
					return m;
				}
			}
			return null;
		}
	}
		
	private static final Log s_Log = LogFactory.getLog(CATU.class);
	
	private Mode m_mode;
	private boolean m_enableOnConnect;
	
	/**
	 * Constructs a CATU device component associated with a particular configuration.
	 * The caller supplies a reference to the parent trace configuration and a device number.
	 * 
	 * @param configuration The trace configuration this CATU belongs to.
	 * @param deviceNo The position of this CATU in a sequence or list.
	 * @param name Device name as it appears in the GUI.
	 * @throws DTSLException
	 */
	public CATU(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		super(configuration, deviceNo, name);
		m_mode = Mode.Passthrough;
		m_enableOnConnect = true;
	}

	/**
	 * Enables the CATU.
	 * 
	 * @throws DTSLException
	 */
	public void enable() throws DTSLException {
		if (!isConnected()) {
			throw new DTSLException(Messages.NO_CONNECTION.format());
		}

		boolean actualEnabled = (readRegister(CONTROL) & CONTROL_Enabled) == CONTROL_Enabled;
		Mode actualMode = Mode.valueOf(readRegister(MODE) & MODE_Mode);
		
		// No register is written when the CATU is already enabled in the wanted mode. MODE_Mode
		// masks the read to 0 or 1, so actualMode is always Passthrough or Translate here.
		if (actualEnabled && m_mode.equals(actualMode)) {
			// already correctly configured
			return;
		}
		
		// The mode may only change while disabled, so an enabled CATU in the wrong mode is turned
		// off before MODE is written.
		if (actualEnabled) {
			// change the mode, so first disable
			writeRegister(CONTROL, 0);
		}
		
		if (!waitForCATUReady()) {
			throw new DTSLException(Messages.FAILED_TO_GET_CATU_READY.format());
		}
		
		// MODE is written before the Enable bit so the CATU starts in the selected mode.
		writeRegister(MODE, m_mode.value);
		writeRegister(CONTROL, CONTROL_Enabled);
	}
	
	/**
	 * Disables the CATU.
	 * 
	 * @throws DTSLException
	 */
	public void disable() throws DTSLException {
		if (!isConnected()) {
			throw new DTSLException(Messages.NO_CONNECTION.format());
		}

		boolean actualEnabled = (readRegister(CONTROL) & CONTROL_Enabled) == CONTROL_Enabled;
		if (!actualEnabled) {
			// already disabled
			return;
		}
		
		writeRegister(CONTROL, 0);
	}
	
	/**
	 * Indicates whether the CATU is enabled.
	 * 
	 * @return <code>true</code> if enabled, else <code>false</code>
	 * @throws DTSLException
	 */
	public boolean isEnabled() throws DTSLException {
		if (!isConnected()) {
			throw new DTSLException(Messages.NO_CONNECTION.format());
		}

		return (readRegister(CONTROL) & CONTROL_Enabled) == CONTROL_Enabled;
	}
	
	/**
	 * Sets the mode of this CATU.
	 * 
	 * @param mode the mode
	 * @throws DTSLException if connected and enabled
	 */
	public void setMode(Mode mode) throws DTSLException {
		// The mode is only stored here and reaches the hardware at the next enable(). While not
		// connected, any mode is accepted.
		if (isConnected() && isEnabled()) {
			throw new DTSLException(Messages.CATU_CANNOT_CHANGE_MODE_WHEN_ENABLED.format());
		}
		m_mode = mode;
	}
	
	/**
	 * Returns the mode of this CATU.
	 * 
	 * @return the mode
	 */
	public Mode getMode() {
		return m_mode;
	}
	
	/**
	 * Configures whether this CATU is enabled when connected. By default
	 * this feature is enabled.
	 * 
	 * @param enableOnConnect
	 */
	public void setEnableOnConnect(boolean enableOnConnect) {
		m_enableOnConnect = enableOnConnect;
	}
	
	/**
	 * Wait for the CATU to be ready to accept a configuration.
	 * 
	 * @return <code>true</code> if ready, <code>false</code> if after 10 reads
	 * the status has not changed to ready
	 * 
	 * @throws DTSLException
	 */
	private boolean waitForCATUReady() throws DTSLException {
		// This polls at most 10 times back to back with no delay. A read error propagates as a
		// DTSLException rather than returning false.
		for (int i = 0; i < 10; ++i) {
			if ((readRegister(STATUS) & STATUS_Ready) != 0) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public synchronized void connect() throws DTSLException {
		super.connect();
		
		if (m_enableOnConnect) {
			try {
				enable();
			}
			catch (DTSLException e) {
				// The base connection is undone so a failed enable never leaves the device
				// connected.
				super.disconnect();
				throw e;
			}
		}
	}
	
	@Override
	public synchronized void disconnect() {
		// The CATU is only disabled when it was enabled on connect. A disable failure is logged
		// and the base disconnect still runs.
		if (m_enableOnConnect) {
			try {
				disable();
			}
			catch (DTSLException e) {
				s_Log.warn(Messages.FAILED_TO_DISABLE_CATU.format());
			}
		}
		
		super.disconnect();
	}
}
