/*
 * Marker subtype of ITypeSymbol that declares no members of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface IFileTypeSymbol extends ITypeSymbol 
{
}
