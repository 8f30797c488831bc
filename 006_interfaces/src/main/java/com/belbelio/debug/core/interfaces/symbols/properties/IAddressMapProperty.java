package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IAddressToSymbolMap;

/**
 * A property about the map from run-time addresses to symbols.
 */
public interface IAddressMapProperty {
	
    /**
     * Returns an IAddressToSymbolMap that represents the lookup of a run-time address
     * into a set of address ranges.
     * 
     * @return an IAddressToSymbolMap
     * @throws DebugException
     */
	public IAddressToSymbolMap getAddressMap()  throws DebugException;
	/**
	 * Sets the address map for the associated symbol
	 * @param map  The address map to attach to the symbol
	 * @throws DebugException
	 */
	public void setAddressMap(IAddressToSymbolMap map)  throws DebugException;
	/**
	 * @return true if the symbol has an address map, false otherwise.
	 * @throws DebugException
	 */
	public boolean hasAddressMap()  throws DebugException;
}
