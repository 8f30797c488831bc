package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.IDevice;

/**
 * Indicates that a DTSL component can retrieve the devices attached to it.
 */
interface IFindSMPDevices {
	/**
	 * Returns all of the devices associated with an SMP cluster
	 * 
	 * @return list of devices
	 */
	Iterable<IDevice> getDevices();

	/**
	 * Returns the current core selected when debugging
	 * 
	 * @return core of current debug focused
	 */
	IDevice getCurrentDevice();
}
