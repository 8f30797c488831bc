/*
 * Symbol for a single variant. It adds nothing to Symbol beyond reporting the VARIANT kind and
 * answering the matching type check and cast with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents a variant symbol
 */
public class VariantSymbol extends Symbol implements IVariantSymbol {
	/**
	 * The constructor is package-private, so only code in this package can create one; the parent
	 * scope and name go straight to Symbol.
	 */
	VariantSymbol(final IScopeSymbol parentScope, final String name) throws DebugException {
		super(parentScope, name);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.VARIANT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#asVariantSymbol()
     */
    @Override
    public IVariantSymbol asVariantSymbol() {
        // Returns this instance, in step with isVariantSymbol returning true, so the cast always
        // succeeds.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#isVariantSymbol()
     */
    @Override
    public boolean isVariantSymbol() {
        return true;
    }
}
