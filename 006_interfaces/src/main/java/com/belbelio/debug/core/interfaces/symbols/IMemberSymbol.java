package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IDefinitionsProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IDescriptionProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IDisplayNameProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IOffsetProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ISizeProperty;

/**
 * Member Symbol are symbols contained inside other aggregate
 * symbols, such as structures, union, classes, etc.
 * Each member has an offset within the containing symbol and
 * a size.
 */
public interface IMemberSymbol extends 
	IFieldSymbol, 
	IDefinitionsProperty,
	IDescriptionProperty,
	IDisplayNameProperty,
	IOffsetProperty,
	ISizeProperty
{
}
