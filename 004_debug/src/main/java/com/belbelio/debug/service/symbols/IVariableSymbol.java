package com.belbelio.debug.service.symbols;

/**
 * Represents a variable symbol.
 */
public interface IVariableSymbol extends IDebugSymbol {

}
