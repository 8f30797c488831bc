/*
 * Callback for symbol traversals: each visited symbol is passed to visit, which may throw
 * DebugException.
 */
package com.belbelio.debug.core.engine.symbols.namelookup;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;

public interface SymbolVisitor
{
    public void visit( ISymbol symbol ) throws DebugException;
}
