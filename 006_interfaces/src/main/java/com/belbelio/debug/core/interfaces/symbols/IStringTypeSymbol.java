package com.belbelio.debug.core.interfaces.symbols;

/**
 * Represents the declaration of a string type.
 */
public interface IStringTypeSymbol extends ITypeSymbol
{

}
