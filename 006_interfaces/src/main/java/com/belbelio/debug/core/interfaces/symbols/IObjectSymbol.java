/*
 * Object symbol contract: an address-range scope that adds external and visibility properties and
 * declares no methods of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IExternalProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IVisibilityProperty;

public interface IObjectSymbol extends IAddressRangeScopeSymbol, IExternalProperty, IVisibilityProperty
{
}
