/*
 * Marker subtype of IStructuredTypeSymbol that declares no members of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface IAggregateTypeSymbol extends IStructuredTypeSymbol
{
}
