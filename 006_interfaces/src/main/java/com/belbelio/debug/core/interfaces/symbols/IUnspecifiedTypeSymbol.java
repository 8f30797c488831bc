package com.belbelio.debug.core.interfaces.symbols;

/**
 * Unspecified type DWARF entry symbol.
 * 
 * Representation of DW_TAG_unspecified_type
 */
public interface IUnspecifiedTypeSymbol extends ITypeSymbol {
 	 // No additional methods needed.				
}
