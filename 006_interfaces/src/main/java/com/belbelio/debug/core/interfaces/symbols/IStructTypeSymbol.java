package com.belbelio.debug.core.interfaces.symbols;

/**
 * This symbol represents a structure type.
 */
public interface IStructTypeSymbol extends IStructuredTypeSymbol
{

}
