/*
 * Represents a friend entry of a class scope as a plain, non-scope symbol whose only behaviour is
 * identifying itself: getKind reports SymbolKinds.FRIEND, and the friend-specific type test and
 * cast both succeed on this object.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IFriendSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * IClassSymbol Friend.
 *
 *
 */
public class FriendSymbol extends Symbol implements IFriendSymbol
{

	/**
	 * IClassSymbol Friend.
	 *
	 * @param parent
	 *            Parent scope symbol.
	 * @param name
	 *            Friend name.
	 */
	FriendSymbol(final IScopeSymbol parent, final String name) throws DebugException {
		// Parent and name go straight to the Symbol base, and this class stores nothing else.
		super(parent, name);
	}

	@Override
	public int getKind() throws SymbolException
	{
		return SymbolKinds.FRIEND;
	}

	@Override
	public IFriendSymbol asFriendSymbol()
	{
		return this;
	}

	@Override
	public boolean isFriendSymbol()
	{
		return true;
	}
}
