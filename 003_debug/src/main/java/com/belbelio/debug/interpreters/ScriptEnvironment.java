package com.belbelio.debug.interpreters;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.IScriptEnvironment;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A script environment is a list of scopes, with each scope containing variable symbols that have been
 * created by the scope. When scopes are popped then the variables in that scope are erased.
 */
public class ScriptEnvironment implements IScriptEnvironment
{

    /**
     * The top of the deque is the innermost scope and the bottom is the global scope. There is at
     * least one scope until tearDown empties it.
     */
    private final Deque<List<IVariableSymbol>> scopes = new ArrayDeque<List<IVariableSymbol>>();

    /**
     * Creates a new environment with a single scope to represent the global environment.
     */
    public ScriptEnvironment()
    {
        scopes.push(new ArrayList<IVariableSymbol>());
    }

    /**
     * Pushes a new scope.
     */
    public void pushScope()
    {
        scopes.push(new ArrayList<IVariableSymbol>());
    }

    /**
     * @throws DebugException if there are no scopes to pop
     */
    public void popScope() throws DebugException
    {
        // The global scope can never be popped, only cleared by tearDown.
        if (scopes.size() <= 1)
        {
            throw new DebugException(Messages.CANNOT_POP_ENVIRONMENT_FROM_BOTTOM);
        }
        
        final List<IVariableSymbol> scope = scopes.pop();
            
        for (final IVariableSymbol symbol : scope)
        {
            symbol.erase();
        }
    }
    
    @Override
    public void tearDown() throws DebugException
    {   
        // Erases every scope's symbols and leaves no scopes. registerSymbol must not be called
        // afterwards, because peek would then return null.
        for (final List<IVariableSymbol> scope : scopes)
        {
        	for (final IVariableSymbol symbol : scope)
            {
                symbol.erase();
            }
        }    	
        scopes.clear();
    }

    public void registerSymbol(final IVariableSymbol varSym)
    {
        scopes.peek().add(varSym);
    }

    @Override
    public List<ISymbol> findVariables(final ISymbolFilter filter) throws DebugException
    {
        final List<ISymbol> result = new ArrayList<ISymbol>();

        // ArrayDeque iterates from the top, so innermost-scope symbols come first in the result.
        for (final List<IVariableSymbol> scope: scopes)
        {
        	for (final IVariableSymbol symbol : scope)
        	{
        		// A null filter returns every symbol.
        		if (filter == null ||
        			filter.returnSymbol(symbol))
        		{
        			result.add(symbol);
        		}
        	}
        }
        
        return result;
    }
}
