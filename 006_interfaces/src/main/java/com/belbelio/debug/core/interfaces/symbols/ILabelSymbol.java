package com.belbelio.debug.core.interfaces.symbols;

/**
 * A Label is represented by a symbol object with the set
 * of class properties.
 */
public interface ILabelSymbol extends ISymbol 
{
}
