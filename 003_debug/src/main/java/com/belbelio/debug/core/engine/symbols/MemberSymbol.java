/*
 * Represents a member of a structured type, carrying its type and a member location, and answering
 * both the member view and the field view with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class MemberSymbol extends Symbol implements IMemberSymbol
{

	MemberSymbol(IScopeSymbol parent, String name,
			ITypeSymbol type, IMemberLocationDescription memberLocation) throws DebugException
	{
		super(parent, name);
		// Type and location are optional. A null argument skips its setter, leaving the value the
		// Symbol superclass starts with, so either may be missing after construction.
		if (type != null)
			setType(type);
		if (memberLocation != null)
			setMemberLocation(memberLocation);
	}

	@Override
	public int getKind() throws SymbolException
	{
		return SymbolKinds.MEMBER;
	}

	@Override
	public IFieldSymbol asFieldSymbol()
	{
		// A member is also accepted wherever a field symbol is expected.
		return this;
	}

	@Override
	public IMemberSymbol asMemberSymbol()
	{
		return this;
	}

	@Override
	public boolean isMemberSymbol()
	{
		return true;
	}
}
