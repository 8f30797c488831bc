/*
 * Extends a symbol with an attachable symbol provider that callers can read, replace, test for and
 * remove; each of these calls can throw DebugException.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IScopeSymbol extends ISymbol
{

	ISymbolProvider getProvider ()
		throws DebugException;

	void setProvider (ISymbolProvider provider)
		throws DebugException;

	boolean hasProvider ()
		throws DebugException;

	void removeProvider ()
		throws DebugException;

}
