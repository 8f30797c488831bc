package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 * Deprecated. Adds nothing to ConnectableDevice and only forwards its constructor arguments.
 */
@Deprecated
public class GenericDevice extends ConnectableDevice {
	/**
	 * 
	 * @param configuration The configuration in which the device group exists.
	 * @param deviceNo The index of the device in the chain/group.
	 * @param name A name to allow the component to be identified in API calls and user interfaces.
	 * @throws DTSLException Generated if the init method fails.
	 */
	public GenericDevice(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		super(configuration, deviceNo, name);
	}
}
