package com.belbelio.debug.core.interfaces.symbols;

/**
 * This symbol represents a section,  defined by an address range, from the image symbol file
 */
public interface ISectionSymbol extends IAddressRangeScopeSymbol
{
}
