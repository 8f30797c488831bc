package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.List;

/**
 * Subclasses supply the scope lookup and the global search. This class adds the local search with
 * its file-scope fallback.
 */
abstract public class AbstractSymbolContext implements ISymbolContext
{
    private static final Log log = LogFactory.getLog(AbstractSymbolContext.class);
    
    protected final ISymbolTable          symbolTable;        // The symbol table searched by this context
    
    /**
     * Constructor
     * 
     * @param symbolTable    The engine and C-API specific object that represents all
     * the symbol information we can access 
     */
    public AbstractSymbolContext(ISymbolTable symbolTable)
    {
        this.symbolTable = symbolTable;
    }
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#findLocalSymbols(com.belbelio.debug.core.interfaces.symbols.ISymbolFilter)
     */
    @Override
    public List<ISymbol> findLocalSymbols(ISymbolFilter filter) throws DebugException, TargetException
    {
        // The innermost DWARF scope is searched first, so nearer declarations are found before
        // file-level ones.
        IScopeSymbol scope = getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
        List<ISymbol> symbols = symbolTable.findSymbolsInScope(scope, filter);
        // The fallback runs only when the scope search finds nothing. If there is no file scope
        // either, the empty list is returned.
        if (symbols.isEmpty())
        {
            // Fall back to looking in the most local file scope
            scope = getMostLocalScopeSymbol(SymbolFilterFactory.FILE_FILTER);
            if (scope != null)
            {
                symbols = scope.findChildSymbols(filter);
            }
        }
        
        // The guard avoids building the list's string when debug logging is off.
        if (log.isDebugEnabled())
            log.debug("  Symbols found: " + symbols);
        
        return symbols;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#findGlobalSymbolsByName(java.lang.String, com.belbelio.debug.core.interfaces.symbols.ISymbolFilter)
     */
    @Override
    public List<ISymbol> findGlobalSymbolsByName(String name, ISymbolFilter filter) throws DebugException, TargetException
    {
        // The name and the caller's filter are passed together as one NameFilter to the global
        // search.
        return findGlobalSymbols(new NameFilter(name, filter));
    }
    
    /**
     * A simple helper function that finds the local symbols (as opposed to global symbols) with the given name.
     */
    @Override
    public List<ISymbol> findLocalSymbolsByName(String name, ISymbolFilter filter) throws DebugException, TargetException
    {
        // This goes through findLocalSymbols, so lookup by name gets the same file-scope fallback.
        return findLocalSymbols(new NameFilter(name,filter));
    }
    
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbolContext#getSymbolTable()
     */
    @Override
    public ISymbolTable getSymbolTable()
    {
        return symbolTable;
    }

}
