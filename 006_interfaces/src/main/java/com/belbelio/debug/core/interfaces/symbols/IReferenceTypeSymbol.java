/*
 * Marker subtype of IDerivedTypeSymbol that declares no members of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface IReferenceTypeSymbol extends IDerivedTypeSymbol 
{
}
