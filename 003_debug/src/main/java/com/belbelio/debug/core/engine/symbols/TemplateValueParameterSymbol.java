/*
 * Symbol for a template value parameter. It adds nothing to Symbol beyond reporting the
 * TEMPLATE_VALUE_PARAMETER kind and answering the matching type check and cast with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITemplateValueParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents a template value parameter symbol
 */
public class TemplateValueParameterSymbol extends Symbol implements ITemplateValueParameterSymbol {
	/**
	 * The constructor is package-private, so only code in this package can create one; the parent
	 * scope and name are passed unchanged to Symbol.
	 */
	TemplateValueParameterSymbol(final IScopeSymbol parentScope, final String name) throws DebugException {
		super(parentScope, name);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.TEMPLATE_VALUE_PARAMETER;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#asTemplateValueParameterSymbol
     * ()
     */
    @Override
    public ITemplateValueParameterSymbol asTemplateValueParameterSymbol() {
        // Returns this instance, so the cast succeeds for every object of this class, in step with
        // isTemplateValueParameterSymbol returning true.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#isTemplateValueParameterSymbol
     * ()
     */
    @Override
    public boolean isTemplateValueParameterSymbol() {
        return true;
    }
}
