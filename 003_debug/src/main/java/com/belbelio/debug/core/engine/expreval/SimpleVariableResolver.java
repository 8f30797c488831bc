package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.engine.symbols.DwarfVariableFilter;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IVariableResolver;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.util.List;

/**
 * This class is used when we have been given a symbol context to resolve the variables.
 * It checks full set of symbols including registers and local scope.
 * 
 */
public class SimpleVariableResolver implements IVariableResolver {

    public SimpleVariableResolver() {
    }

    /*
     * First look for C or assembly local vars, in case the
     * same name is in use on a C and a register
     */
    @Override
    public List<ISymbol> resolveVariable(ISymbolContext context, String query) throws DebugException {
        // A register lookup is reached only when no DWARF variable of that name is found locally.
        // An empty list is returned if neither search finds anything.
        List<ISymbol> symbols = context.findLocalSymbolsByName(query, DwarfVariableFilter.INSTANCE);
        if (symbols.isEmpty()){
            // do it again looking for register etc
            symbols = context.findLocalSymbolsByName(query, null);
        } 
        
        return symbols;
    }

}
