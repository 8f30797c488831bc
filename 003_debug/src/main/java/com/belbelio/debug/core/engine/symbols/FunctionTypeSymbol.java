/*
 * Models a function type as a TypeSymbol that also presents itself as a scope: getKind reports
 * SymbolKinds.FUNCTION_TYPE, both the scope test and the function-type test answer true, and the
 * matching casts return this object.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IFunctionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * IFunction type symbol.
 *
 *
 */
public class FunctionTypeSymbol extends TypeSymbol implements IFunctionTypeSymbol
{

    /**
     * Function type symbol.
     *
     * @param parent
     *            Parent scope symbol.
     * @param name
     *            Function type name.
     */
    FunctionTypeSymbol(final IScopeSymbol parent, final String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.FUNCTION_TYPE;
    }

    @Override
    public boolean isFunctionTypeSymbol()
    {
        return true;
    }

    /**
     * Because asScopeSymbol can return this as an IScopeSymbol, the class is a scope through its
     * declared types, and callers that check isScopeSymbol first can then use it through the scope
     * interface.
     */
    @Override
    public boolean isScopeSymbol()
    {
        return true;
    }

    @Override
    public IScopeSymbol asScopeSymbol()
    {
        return this;
    }

    @Override
    public IFunctionTypeSymbol asFunctionTypeSymbol()
    {
        // self contained.
        return this;
    }
}
