/*
 * A qualified type that marks its wrapped type as restrict. All other queries go to the wrapped
 * type through the superclass.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IRestrictTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents restrict types (eg as applied to pointer or array types)
 * 
 */
public class RestrictTypeSymbol extends QualifiedTypeSymbol implements IRestrictTypeSymbol
{
    /**
     * The type may be null; isRestrict still answers true, since this override does not consult
     * it.
     */
    RestrictTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol type) throws DebugException
    {
        super(parent, name, type);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.RESTRICT_TYPE;
    }
 
    @Override
    public boolean isRestrict() throws DebugException
    {
        return true;
    }

    @Override
    public IRestrictTypeSymbol asRestrictTypeSymbol()
    {
        return this;
    }
}
