/*
 * A pseudo string type for languages that have one, built only from a parent and a name. It
 * reports a fixed string kind and answers its is/as queries with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStringTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents pseudo string type implemented by some languages (eg fortran)
 * 
 */
public class StringTypeSymbol extends TypeSymbol implements IStringTypeSymbol
{
    /**
     * Takes no base or element type, unlike derived types; only the parent scope and name are
     * recorded.
     */
    StringTypeSymbol(IScopeSymbol parent, String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.STRING_TYPE;
    }

    @Override
    public boolean isStringTypeSymbol()
    {
        return true;
    }

    @Override
    public IStringTypeSymbol asStringTypeSymbol()
    {
        return this;
    }
}
