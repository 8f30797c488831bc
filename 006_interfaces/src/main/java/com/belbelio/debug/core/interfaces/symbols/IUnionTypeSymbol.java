package com.belbelio.debug.core.interfaces.symbols;

/**
 * Union type DWARF entry symbol.
 * 
 * Representation of DW_TAG_union_type
 */
public interface IUnionTypeSymbol extends IStructuredTypeSymbol {

}
