package com.belbelio.debug.core.interfaces.symbols;

/**
 * Volatile type DWARF entry symbol.
 * 
 * Representation of DW_TAG_volatile_type
 */
public interface IVolatileTypeSymbol extends IQualifiedTypeSymbol {

	// No additional methods needed.
	
}
