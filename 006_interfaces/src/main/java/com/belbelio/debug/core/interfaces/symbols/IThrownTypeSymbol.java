package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.ITypeProperty;

/**
 * Thrown type DWARF entry symbol.
 * 
 * Representation of DW_TAG_thrown_type
 */
public interface IThrownTypeSymbol extends ISymbol, ITypeProperty {

	// No additional methods needed.
	
}
