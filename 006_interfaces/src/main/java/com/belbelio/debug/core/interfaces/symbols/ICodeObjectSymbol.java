package com.belbelio.debug.core.interfaces.symbols;

/**
 * Code Object with a generic set of properties, as defined in IObject.
 */
public interface ICodeObjectSymbol extends IObjectSymbol
{
}
