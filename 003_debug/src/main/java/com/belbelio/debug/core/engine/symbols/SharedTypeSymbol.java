/*
 * A qualified type marking its wrapped type as shared, reporting a fixed shared kind. Every other
 * query goes to the wrapped type through the superclass.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISharedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents shared types
 * 
 */
public class SharedTypeSymbol extends QualifiedTypeSymbol implements ISharedTypeSymbol
{
    SharedTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol type) throws DebugException
    {
        super(parent, name, type);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.SHARED_TYPE;
    }

    @Override
    public boolean isSharedTypeSymbol()
    {
        return true;
    }

    @Override
    public ISharedTypeSymbol asSharedTypeSymbol()
    {
        return this;
    }
}
