/*
 * Symbol for unspecified parameters. It adds nothing to Symbol beyond reporting the
 * UNSPECIFIED_PARAMETERS kind and answering the matching type check and cast with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedParametersSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents an unspecified parameters symbol
 */
public class UnspecifiedParametersSymbol extends Symbol implements IUnspecifiedParametersSymbol {
	/**
	 * The constructor is package-private, so only code in this package can create one; the parent
	 * scope and name go straight to Symbol.
	 */
	UnspecifiedParametersSymbol(final IScopeSymbol parentScope, final String name) throws DebugException {
		super(parentScope, name);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.UNSPECIFIED_PARAMETERS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#asUnspecifiedParametersSymbol
     * ()
     */
    @Override
    public IUnspecifiedParametersSymbol asUnspecifiedParametersSymbol() {
        // Returns this instance, in step with isUnspecifiedParametersSymbol returning true, so the
        // cast always succeeds for this class.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#isUnspecifiedParametersSymbol
     * ()
     */
    @Override
    public boolean isUnspecifiedParametersSymbol() {
        return true;
    }
}
