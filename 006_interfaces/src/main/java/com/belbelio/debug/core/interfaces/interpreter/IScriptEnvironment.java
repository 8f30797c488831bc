package com.belbelio.debug.core.interfaces.interpreter;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;

import java.util.List;

/**
 * The variables of a running script, kept in nested scopes.
 */
public interface IScriptEnvironment
{
    /**
     * Opens a new innermost scope.
     */
    void pushScope();

    /**
     * Closes the innermost scope and erases its variables.
     *
     * @throws DebugException if only the outermost scope is left
     */
    void popScope() throws DebugException;

    /**
     * Erases the variables of every scope.
     *
     * @throws DebugException if a variable cannot be erased
     */
    void tearDown() throws DebugException;

    /**
     * Adds a variable to the innermost scope.
     *
     * @param varSym the variable
     */
    void registerSymbol(IVariableSymbol varSym);

    /**
     * @param filter the filter, or null for all variables
     * @return the variables that the filter accepts
     * @throws DebugException if the filter fails
     */
    List<ISymbol> findVariables(ISymbolFilter filter) throws DebugException;
}
