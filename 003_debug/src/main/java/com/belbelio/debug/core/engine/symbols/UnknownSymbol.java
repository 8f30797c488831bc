/*
 * Scope symbol used for an entry whose kind is not recognized. It extends ScopeSymbol and only
 * reports the UNKNOWN_TAG kind.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnknownSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents a symbol of unknown kind
 */
public class UnknownSymbol extends ScopeSymbol implements IUnknownSymbol {
	/**
	 * The constructor is package-private; the parent scope and name go straight to ScopeSymbol.
	 */
	UnknownSymbol(final IScopeSymbol parentScope, final String name) throws DebugException {
		super(parentScope, name);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.UNKNOWN_TAG;
    }
}
