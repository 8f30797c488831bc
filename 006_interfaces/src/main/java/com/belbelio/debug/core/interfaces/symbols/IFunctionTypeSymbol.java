/*
 * Type symbol that is also a scope and carries a type property; it declares no methods.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.ITypeProperty;

public interface IFunctionTypeSymbol extends 
    ITypeSymbol,
    IScopeSymbol,
    ITypeProperty
{
}
