package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;

import java.util.List;

/**
 * Abstract class for Scope Symbols - this is a symbol which is used to hold a specific scope.
 * For example, a specific namespace, or block scope.
 */
public abstract class AbstractScopeSymbol extends AbstractSymbol implements IScopeSymbol
{    
    /**
     * Create a AbstractScopeSymbol.
     * 
     * @param parent the parent scope symbol
     * @param ranges the list of address ranges this symbol is valid for.
     * @throws DebugException if the symbol cannot be created.
     */
    public AbstractScopeSymbol(IScopeSymbol parent, List<IAddressRange> ranges) throws DebugException
    {
       // Parent and ranges go straight to AbstractSymbol; this class adds only the IScopeSymbol
       // role.
       super(parent, ranges);
    }
}
