package com.belbelio.debug.core.interfaces.symbols;

/**
 * Data Object Symbol (same as code) with the same set of properties.
 */
public interface IDataObjectSymbol extends IObjectSymbol
{
}
