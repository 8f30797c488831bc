package com.belbelio.debug.core.interfaces.symbols;

/**
 * Symbols of the rvalue-reference type.
 * The properties defined in IDerivedType
 */
public interface IRValueReferenceTypeSymbol extends IDerivedTypeSymbol 
{
}
