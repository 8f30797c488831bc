package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A symbol resolver provides a best- or partial-effort to obtain symbolic debug
 * information for a given address. The implementation of the call is also supposed
 * to use this information to improve access times by adding it to the normal symbol
 * directory of the debugger after processing.
 *
 */
public interface ISymbolResolver {
	/**
	 * 
	 * @param immediateLookup - whether the lookup should resolve symbols synchronously or return after initiating partial loading
	 * @return the range symbol identified for the address, or null if no caching was performed.
	 */
	IAddressRangeSymbol resolveSymbol(IAddress address, boolean immediateLookup) throws DebugException;
}
