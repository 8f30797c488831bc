/*
 * Registers and removes address-range scope symbols and answers address queries, each narrowed by
 * an ISymbolFilter. Every operation may throw DebugException.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

public interface IAddressToSymbolMap
{
    void add(IAddressRangeScopeSymbol symbol) throws DebugException;

    void delete(IAddressRangeScopeSymbol symbol) throws DebugException;

    List<IAddressRangeSymbol> findSymbolsByAddress(IAddress address, ISymbolFilter filter) throws DebugException;
    
    /**
     * Unlike the three list lookups, this returns a single scope symbol.
     */
    IAddressRangeScopeSymbol findMostLocalScopeSymbol(IAddress address, ISymbolFilter filter) throws DebugException;

    List<IAddressRangeSymbol> findNearestSymbolsByAddress(IAddress address, ISymbolFilter filter) throws DebugException;

    List<IAddressRangeSymbol> findLoadedSymbolsByAddress(IAddress address, ISymbolFilter filter) throws DebugException;

}
