package com.belbelio.debug.core.interfaces.symbols;

/**
 * Unspecified parameters DWARF entry symbol.
 * 
 * Representation of DW_TAG_unspecified_parameters
 */
public interface IUnspecifiedParametersSymbol extends ISymbol {

	// No additional methods needed.
	
}
