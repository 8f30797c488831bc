/*
 * A scope symbol that groups registers under a parent scope, reporting a fixed register-group kind
 * and answering its is/as queries with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IRegisterGroupSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents a register group
 * 
 */
public class RegisterGroupSymbol extends ScopeSymbol implements IRegisterGroupSymbol
{
    RegisterGroupSymbol(IScopeSymbol parent, String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.REGISTER_GROUP;
    }

    @Override
    public IRegisterGroupSymbol asRegisterGroupSymbol()
    {
        return this;
    }

    @Override
    public boolean isRegisterGroupSymbol()
    {
        return true;
    }
}
