package com.belbelio.debug.core.interfaces.symbols;

/**
 * Represents a set type as defined in Pascal.
 * 
 */
public interface ISetTypeSymbol extends ITypeSymbol
{
	
}
