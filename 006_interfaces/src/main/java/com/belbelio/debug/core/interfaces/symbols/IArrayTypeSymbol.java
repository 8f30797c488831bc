package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IStringLiteralProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ITypeProperty;

/**
 * Array types in addition to optional
 * properties defined in IScope.
 */
public interface IArrayTypeSymbol extends IScopeSymbol, ITypeSymbol, IStringLiteralProperty, ITypeProperty 
{
}
