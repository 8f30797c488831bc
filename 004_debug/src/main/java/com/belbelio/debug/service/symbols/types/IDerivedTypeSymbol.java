package com.belbelio.debug.service.symbols.types;

/**
 * Provides type information for derived type symbols such as pointers and
 * typedefs.
 */
public interface IDerivedTypeSymbol extends ITypeSymbol {
}
