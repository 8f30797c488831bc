/*
 * Marker type joining the scope symbol and address range symbol contracts, adding no members.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface IAddressRangeScopeSymbol extends IScopeSymbol, IAddressRangeSymbol
{
}
