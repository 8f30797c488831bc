package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.ITypeProperty;

/**
 * Derived types, as defined in IType.
 */
public interface IDerivedTypeSymbol extends ITypeSymbol, ITypeProperty 
{
}
