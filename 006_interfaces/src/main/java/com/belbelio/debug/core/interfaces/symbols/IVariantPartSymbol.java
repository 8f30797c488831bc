package com.belbelio.debug.core.interfaces.symbols;

/**
 * Variant part DWARF entry symbol.
 * 
 * Representation of DW_TAG_variant_part
 */
public interface IVariantPartSymbol extends ISymbol {

}
