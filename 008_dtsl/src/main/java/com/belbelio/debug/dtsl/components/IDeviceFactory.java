package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;

/**
 * Basic interface for a factory object which can be used to build hierarchies of devices. A device can be built
 * itself by implementing this interface and calling the factory method to build any subdevices. Root devices in the
 * hierarchy can also be built this way and will be attached to the configuration passed in.
 * 
 */
public interface IDeviceFactory
{
	/**
	 * Composite devices call this for each subdevice. Root devices built here are attached to
	 * config. Failures surface as DTSLException.
	 */
	public IDevice createDevice(IConfiguration config, int deviceIndex, String blockName) throws DTSLException;
}
