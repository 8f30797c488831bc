package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.util.List;

/**
 * Resolver for variables
 */
public interface IVariableResolver {
    /**
     * Returns the variables of the given identifier.
     *
     * @param symbolContext for scoped resolution
     * @param identifier name of the variable
     * @return list of variables.
     */
    List<ISymbol> resolveVariable(ISymbolContext symbolContext, String identifier) throws DebugException;
}
