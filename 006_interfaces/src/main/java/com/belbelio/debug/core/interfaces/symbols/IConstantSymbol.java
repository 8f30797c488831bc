/*
 * Constant symbol type that adds nothing to ISymbol beyond its distinct type.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface IConstantSymbol extends ISymbol
{
}
