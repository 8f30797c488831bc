package com.belbelio.debug.os.semihosting;

/**
 * Exception signalling that device execution has finished.
 */

public class DeviceExecutionFinished extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = -6034081526023977987L;

}
