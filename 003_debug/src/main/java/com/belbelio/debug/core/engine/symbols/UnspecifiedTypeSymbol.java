/*
 * Type symbol with no size or encoding; the table factory uses it for void. It inherits the
 * TypeSymbol defaults and only reports the UNSPECIFIED_TYPE kind and its own cast.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents an unspecified type symbol
 */
public class UnspecifiedTypeSymbol extends TypeSymbol implements IUnspecifiedTypeSymbol {
	/**
	 * The constructor is package-private; the parent and name go unchanged to TypeSymbol.
	 */
	UnspecifiedTypeSymbol(final IScopeSymbol parent, final String name) throws DebugException {
		super(parent, name);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.UNSPECIFIED_TYPE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#asUnspecifiedTypeSymbol()
     */
    @Override
    public IUnspecifiedTypeSymbol asUnspecifiedTypeSymbol() {
        // Returns this instance, so the cast always succeeds for this class.
        return this;
    }
}
