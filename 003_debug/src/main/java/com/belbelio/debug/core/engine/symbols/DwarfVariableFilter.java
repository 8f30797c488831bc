/*
 * Selects variable-like DWARF symbols for symbol searches. A fixed list of kinds passes, except
 * that any of those marked as a declaration is dropped, and every other kind is rejected.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Variable symbol filter implementation for DWARF
 */
public class DwarfVariableFilter implements ISymbolFilter {

	private DwarfVariableFilter(){}

	/**
	 * Single shared instance; the private constructor keeps others from being made.
	 */
	public static final DwarfVariableFilter INSTANCE = new DwarfVariableFilter();

	@Override
	public boolean returnSymbol(ISymbol symbol) throws DebugException {
		boolean retVal = false;

		switch (symbol.getKind()) {
			case SymbolKinds.CURRENT_VMID:
			case SymbolKinds.CURRENT_EXEC_CONTEXT:
			case SymbolKinds.REGISTER:
			case SymbolKinds.CONSTANT:
			case SymbolKinds.ENUMERATOR:
			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
			case SymbolKinds.PARAMETER:
			case SymbolKinds.VARIABLE:
			case SymbolKinds.INHERITANCE:
			case SymbolKinds.MEMBER:

				// Only definitions are returned, declarations are skipped
				if (symbol.getProperties().hasDeclaration()) {
					// A symbol that has a declaration flag passes only when the flag is false, and
					// one without the flag passes outright.
					retVal = symbol.getProperties().getDeclaration() == false;
				}
				else {
					retVal = true;
				}
				break;

			default:
				break;
		}

		return retVal;
	}

	@Override
	public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
		// Children are gathered by passing a null filter argument to findChildSymbols.
		return symbol.findChildSymbols(null);
	}

}
