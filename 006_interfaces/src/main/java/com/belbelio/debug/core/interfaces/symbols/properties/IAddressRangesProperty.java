package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * A property about a sequence of address ranges.
 */
public interface IAddressRangesProperty {

	/**
	 * @return the address ranges
	 * @throws DebugException
	 */
	public List<IAddressRange> getRanges() throws DebugException;

	/**
	 * Set the list of ranges for this property.
	 * 
	 * @param ranges  The list of ranges to set.
	 * @throws DebugException
	 */
	public void setRanges(List<IAddressRange> ranges) throws DebugException;

	/**
	 * Check if the property is associated.
	 * 
	 * @return <code>true</code> if the property is defined, <code>false</code> otherwise.
	 * @throws DebugException
	 */
	public boolean hasRanges() throws DebugException;
}
