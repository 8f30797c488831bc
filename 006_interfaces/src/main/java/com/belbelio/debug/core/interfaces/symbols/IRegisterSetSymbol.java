package com.belbelio.debug.core.interfaces.symbols;

/**
 * All relocatable objects, shared objects and executable 
 * images that have at least one register set.
 * Optional properties: EHT_Symbols
 */ 
public interface IRegisterSetSymbol extends IScopeSymbol
{
}
