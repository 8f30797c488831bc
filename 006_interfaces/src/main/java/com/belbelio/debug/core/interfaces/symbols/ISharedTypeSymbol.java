package com.belbelio.debug.core.interfaces.symbols;

/**
 * Represents the declaration of a shared object type. DWARF (DWARF 4.0 6.7.3) is used as an
 * example when providing Javadocs for this interface.
 */
public interface ISharedTypeSymbol extends ITypeSymbol
{

}
