/*
 * Symbol for a variant part. It adds nothing to Symbol beyond reporting the VARIANT_PART kind and
 * answering the matching type check and cast with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantPartSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents a variant part symbol
 */
public class VariantPartSymbol extends Symbol implements IVariantPartSymbol {
	/**
	 * The constructor is package-private, so only code in this package can create one; the parent
	 * scope and name go straight to Symbol.
	 */
	VariantPartSymbol(final IScopeSymbol parentScope, final String name) throws DebugException {
		super(parentScope, name);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.VARIANT_PART;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#asVariantPartSymbol()
     */
    @Override
    public IVariantPartSymbol asVariantPartSymbol() {
        // Returns this instance, in step with isVariantPartSymbol returning true, so the cast
        // always succeeds.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#isVariantPartSymbol()
     */
    @Override
    public boolean isVariantPartSymbol() {
        return true;
    }
}
