package com.belbelio.debug.core.interfaces.symbols;

/**
 * Typedef DWARF entry symbol.
 * 
 * Representation of DW_TAG_typedef
 */
public interface ITypedefSymbol extends IQualifiedTypeSymbol {

	// No additional methods needed.
	
}
