package com.belbelio.debug.core.interfaces.symbols;

/**
 * Pointer type properties as defined in IDerivedType
 */
public interface IPointerTypeSymbol extends IDerivedTypeSymbol 
{
}
