package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.Set;

/**
 * Describes where a variable is stored.
 * 
 */
public interface IVariableLocation {

	/**
	 * Return number of bits of a variable that actually contributes to the value
	 * 
	 * @return Number of bits that are used to store the variable value
	 *
	 * @throws DebugException If an error occurred in the retrieval of the value 
	 */
	public long getSize() throws DebugException;
	
	/**
	 * Return size in bits of the container that contains the variable.
	 * 
	 * @return Number of bits this container expands over
	 *
	 * @throws DebugException If an error occurred in the retrieval of the value 
	 */
	public long getContainerSize() throws DebugException;
	
	/**
	 * Return the offset of the variable value inside the container.
	 * 
	 * @return Offset in bits of the variable location
	 *
	 * @throws DebugException If an error occurred in the retrieval of the value 
	 */
	public long getOffset() throws DebugException;
	
	/**
	 * @return The set of address locations making up this location.
	 */
	public Set<AddressLocation> getAddressLocations();

	/**
	 * Return a set of registers if the location is in register.
	 * @see #getAddressLocations()
	 * 
	 * @return The set of register locations making up this location.
	 */
	public Set<RegisterLocation> getRegisterLocations();


	/**
	 * Convert the location to a string.
	 * @return A string representation of the location, in human format
	 */
	public String getLocationAsString();

}
