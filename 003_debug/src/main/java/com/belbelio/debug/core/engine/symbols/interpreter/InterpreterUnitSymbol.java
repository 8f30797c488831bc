/*
 * Scope symbol for an interpreter unit. It adds only its fixed kind and the identity conversion on
 * top of ScopeSymbol. Parent, name and child handling all come from the base class.
 */
package com.belbelio.debug.core.engine.symbols.interpreter;

import com.belbelio.debug.core.engine.symbols.ScopeSymbol;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IInterpreterUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class InterpreterUnitSymbol extends ScopeSymbol implements IInterpreterUnitSymbol
{
	public InterpreterUnitSymbol(IScopeSymbol parent, String name) throws DebugException
	{
		super(parent, name);
	}
	
	
	/*=====================================================================*
	 * API
	 *=====================================================================*/
	@Override
    public int getKind() throws SymbolException { return SymbolKinds.INTERPRETER_UNIT; }
	@Override
    public IInterpreterUnitSymbol asInterpreterUnitSymbol()     { return this;  }
	@Override
	public boolean isInterpreterUnitSymbol()                    { return true;  }
}
