package com.belbelio.debug.core.interfaces.symbols;

/**
 * Class type properties as defined in IStructuredType.
 */
public interface IClassTypeSymbol extends IStructuredTypeSymbol 
{
}
