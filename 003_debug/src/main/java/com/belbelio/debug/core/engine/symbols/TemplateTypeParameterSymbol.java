/*
 * Symbol for a template type parameter. It adds nothing to Symbol beyond reporting the
 * TEMPLATE_TYPE_PARAMETER kind and answering the matching type check and cast with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITemplateTypeParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents a template type parameter symbol
 */
public class TemplateTypeParameterSymbol extends Symbol implements ITemplateTypeParameterSymbol {
	/**
	 * The constructor is package-private, so only code in this package can create one; the parent
	 * scope and name go straight to Symbol.
	 */
	TemplateTypeParameterSymbol(final IScopeSymbol parentScope, final String name) throws DebugException {
		super(parentScope, name);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.TEMPLATE_TYPE_PARAMETER;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#asTemplateTypeParameterSymbol
     * ()
     */
    @Override
    public ITemplateTypeParameterSymbol asTemplateTypeParameterSymbol() {
        // Returns this instance, so the cast succeeds for every object of this class, in step with
        // isTemplateTypeParameterSymbol returning true.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#isTemplateTypeParameterSymbol
     * ()
     */
    @Override
    public boolean isTemplateTypeParameterSymbol() {
        return true;
    }
}
