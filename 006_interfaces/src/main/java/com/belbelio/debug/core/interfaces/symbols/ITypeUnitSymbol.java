package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.ILanguageProperty;

/**
 * Type unit DWARF entry symbol.
 * 
 * Representation of DW_TAG_type_unit
 */
public interface ITypeUnitSymbol extends IScopeSymbol, ILanguageProperty {
	// No additional methods needed.
}
