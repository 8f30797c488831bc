package com.belbelio.debug.core.interfaces.symbols;

/**
 * Optional properties: EHT_Symbols
 */ 
public interface IImageSymbolsSymbol extends IScopeSymbol
{
}
