package com.belbelio.debug.core.interfaces.symbols;

/**
 * Optional properties: EHT_Language
 */
public interface IInterpreterUnitSymbol extends IScopeSymbol 
{
}
