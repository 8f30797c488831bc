/*
 * A service symbol for code, passing name, address and size to ServiceSymbol and reporting kind
 * CODE.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * Symbol information of a function. 
 * 
 */
public class CodeServiceSymbol extends ServiceSymbol {
	
	public CodeServiceSymbol (String name, IAddress address, long size) {
		super (name, address, size);
	}
	
	@Override
	public SymbolKind getKind () {
		return SymbolKind.CODE;
	}
}
