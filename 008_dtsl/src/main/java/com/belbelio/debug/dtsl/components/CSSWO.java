package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 * Prescaler and protocol are only stored until postConnect writes them.
 */
public class CSSWO extends ConnectableTraceDevice {

	private static int SWO_MANCHESTER = 0x1;
	private static int SWO_NRZ        = 0x2;
	private int protocolType = SWO_MANCHESTER;
	private boolean protocolChanged = false;
	
	private int prescaler;
	private boolean prescalerChanged = false;
	
	public CSSWO(IConfiguration configuration, int deviceNo, String name)
			throws DTSLException {
		super(configuration, deviceNo, name);
	}
	
	/**
	 * SPPR is written on every connect. CODR is written only on the first connect after
	 * setPrescaler.
	 */
	@Override
	public void postConnect() throws DTSLException {
		if (prescalerChanged) {
			writeRegister(CSSWORegisters.CODR, prescaler);
			prescalerChanged = false;
		}
		if (protocolChanged) {
			writeRegister(CSSWORegisters.SPPR, protocolType);
			protocolChanged = false;
		} else {
			// write the stored protocol (default unless set) to SPPR
			writeRegister(CSSWORegisters.SPPR, protocolType);
		}
	}

	/**
	 * Sets the value to initialise the Baud Rate Generator to.
	 * @param pscaler prescaler value written on the next connect
	 */
	public void setPrescaler(int pscaler) {
		prescaler = pscaler;
		prescalerChanged = true;
	}
	
	/**
	 * Values other than SWO_MANCHESTER and SWO_NRZ are ignored without error.
	 */
	public void setSWOProtocol(int pType) {
		if (pType == SWO_MANCHESTER || pType == SWO_NRZ) {
			protocolType = pType;
			protocolChanged = true;
		}
	}
}
