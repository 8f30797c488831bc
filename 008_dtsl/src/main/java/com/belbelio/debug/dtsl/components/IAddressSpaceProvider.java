package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.IAddressSpace;

import java.util.List;

/**
 * Interface used to indicate to trace sources and external agents that the
 * component can provide references to the valid address spaces a device
 * possess.
 */
public interface IAddressSpaceProvider {
	/**
	 * Returns the address spaces provided for the device
	 * 
	 * @return List of address spaces
	 */
	List<IAddressSpace> getAddressSpaces();
}
