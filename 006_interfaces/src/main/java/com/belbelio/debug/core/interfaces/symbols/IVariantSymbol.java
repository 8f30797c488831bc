package com.belbelio.debug.core.interfaces.symbols;

/**
 * Variant DWARF entry symbol.
 * 
 * Representation of DW_TAG_variant
 */
public interface IVariantSymbol extends ISymbol {

}
