/*
 * Marker subtype of ISymbol with no members beyond its distinct type.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface IFriendSymbol extends ISymbol
{
}
