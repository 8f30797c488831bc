package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Plain symbol built from parent and name only. No type or location is set at construction.
 */
public class ParameterSymbol extends Symbol implements IParameterSymbol {

	ParameterSymbol(IScopeSymbol parent, String name) throws DebugException
	{
		super(parent, name);
	}
	
	/**
	 * Kind 12 identifies parameters to getKind() comparisons.
	 */
	@Override
	public int getKind() throws SymbolException 
	{
		return SymbolKinds.PARAMETER;
	}

	@Override
	public IParameterSymbol asParameterSymbol() 
	{
		return this;
	}

	@Override
	public boolean isParameterSymbol() 
	{
		return true;
	}

}
