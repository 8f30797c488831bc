package com.belbelio.debug.service.symbols.types;

/**
 * Provides type information for structure and class symbols.
 */
public interface IStructureTypeSymbol extends ITypeSymbol {
}
