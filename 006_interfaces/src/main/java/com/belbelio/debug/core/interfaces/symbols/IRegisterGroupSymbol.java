/*
 * Scope symbol with a description property; it declares no methods of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IDescriptionProperty;

public interface IRegisterGroupSymbol extends IScopeSymbol, IDescriptionProperty 
{
}
