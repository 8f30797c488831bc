/*
 * Symbol for a thrown type. It adds nothing to Symbol beyond reporting the THROWN_TYPE kind and
 * answering the matching type check and cast with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IThrownTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents a thrown type symbol
 */
public class ThrownTypeSymbol extends Symbol implements IThrownTypeSymbol {
	/**
	 * The constructor is package-private, so only code in this package can create one; the parent
	 * scope and name go straight to Symbol.
	 */
	ThrownTypeSymbol(final IScopeSymbol parentScope, final String name) throws DebugException {
		super(parentScope, name);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.THROWN_TYPE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#asThrownTypeSymbol
     * ()
     */
    @Override
    public IThrownTypeSymbol asThrownTypeSymbol() {
        // Returns this instance, in step with isThrownTypeSymbol returning true, so a caller that
        // checks first can always cast.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#isThrownTypeSymbol
     * ()
     */
    @Override
    public boolean isThrownTypeSymbol() {
        return true;
    }
}
