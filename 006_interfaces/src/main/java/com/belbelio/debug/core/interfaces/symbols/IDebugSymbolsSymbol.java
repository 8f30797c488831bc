/*
 * Scope symbol that also carries an on-deletion property and lists its compilation units.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.IOnDeletionProperty;

import java.util.List;

/**
 * DebugSymbols is a container for ICompilationUnit Scopes.
 */
public interface IDebugSymbolsSymbol extends IScopeSymbol, IOnDeletionProperty
{
    /**
     * Elements are typed only as ISymbol, so a caller needing compilation unit members must check
     * the type first.
     */
    List<ISymbol> listCompilationUnitSymbols() throws DebugException;
}
