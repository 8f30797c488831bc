package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 * A trace device that is not expected to do anything interesting. It offers no
 * functionality over and above ConnectableTraceDevice.
 */
@Deprecated
public class GenericTraceDevice extends ConnectableTraceDevice {
	/**
	 * 
	 * @param configuration The configuration in which the device group exists.
	 * @param deviceNo The index of the device in the chain/group.
	 * @param name A name to allow the component to be identified in API calls and user interfaces.
	 * @throws DTSLException Generated if the init method fails.
	 */

	public GenericTraceDevice(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		// Pure pass-through to ConnectableTraceDevice. Any failure there reaches the caller as a
		// DTSLException.
		super(configuration, deviceNo, name);
	}
}
