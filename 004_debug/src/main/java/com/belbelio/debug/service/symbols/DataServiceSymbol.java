/*
 * A service symbol for a data object, passing name, address and size to ServiceSymbol and
 * reporting kind DATA.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * Symbol information of a data object. 
 * 
 */
public class DataServiceSymbol extends ServiceSymbol {

	public DataServiceSymbol (String name, IAddress address, long size) {
		super (name, address, size);
	}
	
	@Override
	public SymbolKind getKind () {
		return SymbolKind.DATA;
	}
}
