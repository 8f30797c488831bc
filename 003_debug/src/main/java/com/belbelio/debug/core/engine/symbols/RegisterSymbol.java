/*
 * A plain symbol, not a scope, for one register under a parent scope, reporting a fixed register
 * kind.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * represents a register symbol
 * 
 */
public class RegisterSymbol extends Symbol implements IRegisterSymbol
{
    RegisterSymbol(IScopeSymbol parent, String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.REGISTER;
    }

    @Override
    public IRegisterSymbol asRegisterSymbol()
    {
        return this;
    }
}
