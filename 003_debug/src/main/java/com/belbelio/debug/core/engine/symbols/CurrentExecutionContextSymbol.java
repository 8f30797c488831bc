/*
 * Provides a pseudo-symbol for the current execution context as a plain scoped symbol. It holds no
 * state of its own and only reports its kind and answers the matching type checks.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ICurrentExecutionContextSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * This class represents the state of execution context,
 * ( Core 1, Core 2, etc. ).
 *
 * This is an psuedo-symbol.
 */
public class CurrentExecutionContextSymbol extends Symbol implements ICurrentExecutionContextSymbol {

	CurrentExecutionContextSymbol(IScopeSymbol parent, String name) throws DebugException {
		super(parent, name);
	}

	/**
	 * DwarfVariableFilter lists this kind, so variable searches return such symbols unless they
	 * are marked as declarations.
	 */
	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.CURRENT_EXEC_CONTEXT;
	}

	@Override
	public ICurrentExecutionContextSymbol asCurrentExecutionContextSymbol() {
		return this;
	}

	@Override
	public boolean isCurrentExecutionContextSymbol() {
		return true;
	}
}
