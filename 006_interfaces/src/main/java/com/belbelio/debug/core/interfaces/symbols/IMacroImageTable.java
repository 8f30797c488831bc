/*
 * Per-image macro store: addMacro records a named definition under a compilation unit, and
 * findMacro looks a name up for a symbol context.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IMacroImageTable
{
    void addMacro(ICompilationUnitSymbol unit, String name, String definition);
    String findMacro(ISymbolContext context, String name) throws DebugException;
}
