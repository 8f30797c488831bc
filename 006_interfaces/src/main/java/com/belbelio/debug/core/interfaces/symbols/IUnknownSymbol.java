package com.belbelio.debug.core.interfaces.symbols;

/**
 * Unknown DWARF entry symbol.
 * 
 * Representation of DW_TAG_unknown
 */
public interface IUnknownSymbol extends ISymbol {

}
