package com.belbelio.debug.service.symbols.types;

/**
 * Provides type information for enumeration type symbols.
 */
public interface IEnumerationTypeSymbol extends ITypeSymbol {
}
