/*
 * Symbol carrying a location property; it declares no methods of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.ILocationProperty;

public interface IEnumeratorSymbol extends ISymbol, ILocationProperty
{
}
