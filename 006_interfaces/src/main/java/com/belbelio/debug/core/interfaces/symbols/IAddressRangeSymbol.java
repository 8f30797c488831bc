/*
 * Adds no members of its own: it puts the address ranges, base address and byte order property
 * interfaces onto ISymbol, so one reference exposes all three.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IAddressRangesProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IBaseAddressProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IByteOrderProperty;

public interface IAddressRangeSymbol extends ISymbol, IAddressRangesProperty, IBaseAddressProperty, IByteOrderProperty
{
}
