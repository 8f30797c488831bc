package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class PointerToMemberTypeSymbol extends DerivedTypeSymbol implements IPointerToMemberTypeSymbol 
{

	PointerToMemberTypeSymbol(IScopeSymbol parent, String name) throws DebugException
	{
		// Only the parent and name are taken. The base type and size passed to DerivedTypeSymbol
		// are both null, so neither is known from construction.
		super(parent, name, null, null);
	}

	@Override
	public int getKind() throws SymbolException 
	{
		return SymbolKinds.POINTER_TO_MEMBER_TYPE;
	}

	@Override
	public boolean isPointerToMemberTypeSymbol() 
	{
		return true;
	}

	@Override
	public IPointerToMemberTypeSymbol asPointerToMemberTypeSymbol() 
	{
		return this;
	}
}
