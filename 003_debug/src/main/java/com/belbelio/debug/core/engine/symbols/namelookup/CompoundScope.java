/*
 * Treats several scope symbols as one scope, split into a static set and a global set. Callers
 * walk down with findChildCompoundScope, collect members with findChildSymbols, or walk up with
 * getParentScope. Every downward search goes through SameNamespaceFilter, which keeps a match only
 * if its chain of enclosing scope names equals that of a representative scope in this compound
 * scope.
 */
package com.belbelio.debug.core.engine.symbols.namelookup;

import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A compound scope represents a scope that can be made up from the combination
 * of scopes which are the same.
 */
public class CompoundScope
{
    private final Set<IScopeSymbol> scopes;
    private final Set<IScopeSymbol> staticScopes;
    
    /**
     * The sets are stored without copying, and the getters return these same instances, so outside
     * changes to them change this scope.
     */
    public CompoundScope(Set<IScopeSymbol> scopes, Set<IScopeSymbol> staticScopes)
    {
        this.scopes = scopes;
        this.staticScopes = staticScopes;
    }
    
    public CompoundScope findChildCompoundScope(final ISymbolFilter filter, final ISymbolTable table, final boolean searchDebug) throws DebugException
    {
    	// Built per call because its constructor reads the representative scope's name chain from
    	// this instance's sets.
    	final ISymbolFilter filter2 = new SameNamespaceFilter(filter);
    	
        Set<IScopeSymbol> staticResult = new HashSet<IScopeSymbol>();

        for ( IScopeSymbol s : getStaticScopes() )
        {
        	// Static scopes are searched with the first flag false, while global scopes pass true.
        	// The flags are otherwise identical.
        	List<ISymbol> symbols = table.findSymbolsInScope( s, filter2, false, false, true );
        	for (ISymbol sym : symbols)
            {
                // Collecting into a set drops duplicates when the same child is reached through
                // several scopes.
                staticResult.add(sym.asScopeSymbol());
            }
        }
        
        Set<IScopeSymbol> globalResult = new HashSet<IScopeSymbol>();

        for ( IScopeSymbol s : getScopes() )
        {
        	List<ISymbol> symbols = table.findSymbolsInScope( s, filter2, true, false, true );
            for (ISymbol sym : symbols)
            {
                globalResult.add(sym.asScopeSymbol());
            }
        }
        
        return new CompoundScope(globalResult, staticResult);
    }

    public List<ISymbol> findChildSymbols(final ISymbolFilter filter, final ISymbolTable table) throws DebugException
    {
        final ISymbolFilter filter2 = new SameNamespaceFilter(filter);
        
        Set<ISymbol> staticResult = new HashSet<ISymbol>();
        for (ISymbol s : getStaticScopes())
        {
            staticResult.addAll(table.findSymbolsInScope(s.asScopeSymbol(), filter2, false, false, true));
        }

        // Any static match hides all global matches, so a name found in a static scope is never
        // also reported from the global scopes.
        if( !staticResult.isEmpty() )
        {
        	// Static scope lookup succeeded - return result.
            return new ArrayList<ISymbol>( staticResult );
        }
        
        // -- 
        // Static scope lookup failed, try global scope
        for (ISymbol s : getScopes())
        {
            // Reuses the set, which is known to be empty here, so only global matches are
            // returned.
            staticResult.addAll( table.findSymbolsInScope(s.asScopeSymbol(), filter2, true, false, true) );
        }
        
        // The list order comes from a HashSet and is not defined.
        return new ArrayList<ISymbol>(staticResult);
    }
    
    
    /*=====================================================================*
     * private types.
     *=====================================================================*/
    /**
     * A symbol matcher that only matches against other symbols in the same namespace
     */
    private final class SameNamespaceFilter implements ISymbolFilter
    {
        private final ISymbolFilter nameFilter;
        /**
         * Names of the representative scope and its enclosing source scopes, innermost first, with
         * template parameters removed.
         */
        private final List<String> parents;
        
        
        private SameNamespaceFilter(ISymbolFilter nameFilter) throws DebugException
        {
            this.nameFilter = nameFilter;
            this.parents = new ArrayList<String>();
	        
	        // If both sets are empty this is null, parents stays empty, and only symbols with no
	        // enclosing source scope are accepted.
	        ISymbol exampleSymbol = getSymbol();
	        while( exampleSymbol != null && exampleSymbol.getKind() != SymbolKinds.COMPILATION_UNIT
	        		&& exampleSymbol.getKind() != SymbolKinds.FILE)
	        {
	            parents.add(NameFilter.removeTemplateParametersExternal(exampleSymbol.getName()));
	        	exampleSymbol = getParentScope(exampleSymbol);
	        }

        }
        
        @Override
        public boolean returnSymbol(ISymbol symbol) throws DebugException
        {
            // The wrapped name filter runs first, so the scope chain is only walked for symbols
            // that already match by name.
            if (!nameFilter.returnSymbol(symbol))
            {
                return false;
            }
            
            ISymbol parent = getParentScope(symbol);
            int i;
            // Example: parents ["B","A"]. A candidate whose parents are B, then A, then none
            // passes. A candidate under X::B::A fails, because after A the parent X is not null.
            for (i=0; i<parents.size(); ++i)
            {
                if (parent == null)
                {
                    break;
                }
                if (NameFilter.removeTemplateParametersExternal(parent.getName()).equals(parents.get(i)))
                {
                    parent = getParentScope(parent);
                }
                else
                {
                    break;
                }
            }
            
            // Both conditions are needed: every recorded name must match, and the candidate's
            // chain must end exactly there, not run deeper.
            return i == parents.size() && parent == null;
        }

        private ISymbol getParentScope( ISymbol scope ) throws DebugException
        {
            // Redirects to the abstract instance and then to the specification, so a definition is
            // placed by the scope of its declaration.
            if (scope.getProperties().hasAbstractInstance())
            {
                scope = scope.getProperties().getAbstractInstance();
            }
            if (scope.getProperties().hasSpecification())
            {
                scope = scope.getProperties().getSpecification();
            }
            return scope.findParentSymbol(SOURCE_NAMEPSACE_FILTER);
        }
        
        /**
         * Any element can serve as the representative, because all scopes in a compound scope are
         * expected to share one name chain.
         */
        private ISymbol getSymbol()
        {
            if (!scopes.isEmpty())
            {
                return scopes.iterator().next();
            }
            else if (!staticScopes.isEmpty())
            {
                return staticScopes.iterator().next();
            }
            return null;
        }

        @Override
        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
        {
            return symbol.findChildSymbols(null);
        }
    }




	/**
	 * Unlike SOURCE_NAMEPSACE_FILTER, this filter lets a compilation unit count as a parent, so
	 * the upward walk can stop at file level.
	 */
	private static final ISymbolFilter filter = SymbolFilterFactory.getFilter(SymbolKinds.CLASS_TYPE, SymbolKinds.STRUCTURE_TYPE, SymbolKinds.NAMESPACE, SymbolKinds.COMPILATION_UNIT);
	public CompoundScope getParentScope() throws DebugException
	{
        Set<IScopeSymbol> staticResult = new HashSet<IScopeSymbol>();

        for ( IScopeSymbol s : getStaticScopes() )
        {
        	IScopeSymbol parent = s.findParentSymbol( filter );
        	// One scope without a qualifying parent makes the whole compound scope have no parent.
        	if( parent == null )
        	{
        		return null;
        	}
            staticResult.add(parent);
        }
        
        Set<IScopeSymbol> globalResult = new HashSet<IScopeSymbol>();

        for ( IScopeSymbol s : getScopes() )
        {
        	IScopeSymbol parent = s.findParentSymbol( filter );
        	if( parent == null )
        	{
        		return null;
        	}
            globalResult.add(parent);
        }
        
        // Two empty sets yield null instead of an empty compound scope, which ends an upward walk.
        if( globalResult.size() == 0 && staticResult.size() == 0 )
        {
        	return null;
        }
        
        return new CompoundScope(globalResult, staticResult);
	}

	public boolean isEmpty()
	{
		// Returns true only when both sets are empty.
		if( scopes.size() == 0 && staticScopes.size() == 0 )
		{
			return true;
		}
		return false;
	}
    
    /**
     * Includes unions but not compilation units, so a parent chain built with it stops below file
     * level.
     */
    private static final ISymbolFilter SOURCE_NAMEPSACE_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.CLASS_TYPE, SymbolKinds.STRUCTURE_TYPE, SymbolKinds.NAMESPACE, SymbolKinds.UNION_TYPE);

    
    /*=====================================================================*
     * getters.
     *=====================================================================*/
    public Set<IScopeSymbol> getScopes()
    {
        return this.scopes;
    }
    
    public Set<IScopeSymbol> getStaticScopes()
    {
        return this.staticScopes;
    }
}
