/*
 * A scope symbol standing for a set of registers under a parent scope, reporting a fixed
 * register-set kind and answering its is/as queries with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSetSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents a register set
 * 
 */
public class RegisterSetSymbol extends ScopeSymbol implements IRegisterSetSymbol
{
    RegisterSetSymbol(IScopeSymbol parent, String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.REGISTER_SET;
    }

    @Override
    public IRegisterSetSymbol asRegisterSetSymbol()
    {
        return this;
    }

    @Override
    public boolean isRegisterSetSymbol()
    {
        return true;
    }
}
