package com.belbelio.debug.service.symbols.types;

/**
 * Provides type information for array symbols.
 */
public interface IArrayTypeSymbol extends ITypeSymbol {
}
