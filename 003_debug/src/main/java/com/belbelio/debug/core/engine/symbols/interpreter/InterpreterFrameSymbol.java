/*
 * Scope symbol for one interpreter frame. Its kind and the type checks are fixed constants.
 * Variable lookup is passed to the shared interpreter state, so each call searches whichever
 * script environment is current at that moment, not one captured when the symbol was built.
 */
package com.belbelio.debug.core.engine.symbols.interpreter;

import com.belbelio.debug.core.engine.symbols.ScopeSymbol;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.IScriptEnvironment;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.symbols.IInterpreterFrameSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

public class InterpreterFrameSymbol extends ScopeSymbol implements IInterpreterFrameSymbol
{
	public InterpreterFrameSymbol(IScopeSymbol parent, String name, ISharedInterpreterState state) throws DebugException
	{
		super(parent, name);
		// Kept for the symbol's lifetime and read again on every lookup, so the frame follows
		// changes to the script stack made after construction.
		this.state = state;
	}
	
	
	/*=====================================================================*
	 * API
	 *=====================================================================*/
	@Override
    public int getKind() throws SymbolException { return SymbolKinds.INTERPRETER_FRAME; }
	@Override
	public List<ISymbol> findVariablesInMostLocalScope(ISymbolFilter filter) throws DebugException
	{
		// The current environment is fetched on each call. Two calls with the same filter can
		// therefore return different variables if the script stack moved in between.
		IScriptEnvironment env = state.getScriptStack().getCurrentEnvironment();
		return env.findVariables(filter);
	}
	@Override
	public IInterpreterFrameSymbol asInterpreterFrameSymbol() throws DebugException { return this; }
	@Override
	public boolean isInterpreterFrameSymbol() throws DebugException { return true; }


	/*=====================================================================*
	 * private fields.
	 *=====================================================================*/
	private final ISharedInterpreterState state;
}
