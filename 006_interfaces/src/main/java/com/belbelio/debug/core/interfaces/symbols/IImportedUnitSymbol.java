/*
 * Marker subtype of ISymbol that adds no methods or properties of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface IImportedUnitSymbol extends ISymbol
{
}
