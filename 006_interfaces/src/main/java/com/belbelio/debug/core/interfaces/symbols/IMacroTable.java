/*
 * Looks macros up by context and name, and creates and deletes IMacroImageTable instances for a
 * given ISymbol.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IMacroTable
{    
	String findMacro(ISymbolContext context, String macroName) throws DebugException;
	
	IMacroImageTable createMacroImageTable(ISymbol imageOrSymbols);
	void deleteMacroImageTable(ISymbol imageOrSymbols);
}
