package com.belbelio.debug.service.symbols.types;

/**
 * Provides type information for function symbols.
 */
public interface IFunctionTypeSymbol extends ITypeSymbol {
}
