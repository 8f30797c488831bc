/*
 * Address-range scope symbol subtype that declares no members of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface IFileSymbol extends IAddressRangeScopeSymbol 
{
}
