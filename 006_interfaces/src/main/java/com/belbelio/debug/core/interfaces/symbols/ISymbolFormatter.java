/*
 * Declares two lookups turning an ISymbol into a String, its fully qualified name and id.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface ISymbolFormatter {
       String getFullyQualifiedName(ISymbol symbol) throws DebugException;

       String getFullyQualifiedId(ISymbol symbol) throws DebugException;
}
