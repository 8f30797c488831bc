package com.belbelio.debug.core.engine.symbols.namelookup;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Resolves a member specifier against a type into a chain: the inheritance symbols walked down to
 * the owning base, then the member. For an anonymous union it is the union member, then the field
 * inside it.
 */
public final class MemberResolver
{
	private static final ISymbolFilter memberFilter = SymbolFilterFactory.getFilter(new int[]{SymbolKinds.MEMBER, SymbolKinds.VARIABLE});
    
	/*=====================================================================*
	 * API
	 *=====================================================================*/
    /**
     * Resolve a hierarchical specifying string (typically as resolved via the COLON_COLON or DOT tokens) and resolve it to a list of symbols.
     * @param typeSymbol The type to resolve against
     * @param memberSpecifier The member lookup string
     * @return A sequence of members that are the answer
     * @throws DebugException
     */
    public @Nullable List<ISymbol> resolveMembers(ITypeSymbol typeSymbol, String memberSpecifier) throws DebugException
    {
        List<String> components = NameResolver.tokensiseComponents(memberSpecifier);
        return resolveMembers(typeSymbol, components);
    }
    
    /**
     * Resolve a member hierarchy specifier from a set of defined component parts
     * @param typeSymbol The type to be searched for the appropriate member
     * @param memberSpecificationComponents A set of components representing .'s or ::'s
     * @return the symbol that is the answer to the member search
     * @throws DebugException
     */
    public @Nullable List<ISymbol> resolveMembers(ITypeSymbol typeSymbol, List<String> memberSpecificationComponents) throws DebugException
    {
    	return internalResolveMembers(typeSymbol, memberSpecificationComponents, true);
    }
	
	/*=====================================================================*
	 * helper functions.
	 *=====================================================================*/
	
	private List<ISymbol> internalResolveMembers(ITypeSymbol typeSymbol, List<String> memberSpecificationComponents, boolean first) throws PropertyException, DebugException, SymbolException
	{
	    // An empty specifier gives null. So do types whose kind is not in the switch, and names
	    // that match nothing.
	    final int componentCount = memberSpecificationComponents.size();
	    if( componentCount == 0 )
	    {
            return null;
        }
	    
        ITypeSymbol t = typeSymbol.getUnqualifiedType();
	    // The kind tested is that of typeSymbol as passed, while the lookups below use its
	    // unqualified type.
	    switch( typeSymbol.getKind() )
	    {
	        case SymbolKinds.CLASS_TYPE:
	        case SymbolKinds.STRUCTURE_TYPE:
	        case SymbolKinds.UNION_TYPE:
	        {
	            ITypeSymbol current = t;
	            String component = memberSpecificationComponents.get(0);

	            // Leading components matching the type's enclosing namespaces are stripped before the lookup.
                if( first && componentCount > 2 )
                {
                    // Only on the outermost call with at least three components. Enclosing
                    // namespaces are collected, then reversed so the outermost comes first.
                    List<ISymbol> parentNamespaces = new ArrayList<ISymbol>();
                    ISymbol parentNamespace = this.findParentNamespace( typeSymbol );
                    while (parentNamespace != null)
                    {
                        parentNamespaces.add(parentNamespace);
                        parentNamespace = this.findParentNamespace(parentNamespace);
                    }
                    Collections.reverse(parentNamespaces);

                    // Stripping must leave at least two components. E.g. a type in a::b with
                    // "a::b::T::m" gives 2 <= 4 - 2; both names match, and resolution continues
                    // with ["T","m"]. A mismatch sets toStrip to -1 and a type with no namespace
                    // gives 0; neither strips.
                    if( parentNamespaces.size() <= memberSpecificationComponents.size() - 2 )
                    {
                        int toStrip = 0;
                        for ( ; toStrip < parentNamespaces.size(); ++toStrip)
                        {
                            String candidateNamespace = memberSpecificationComponents.get(toStrip);
                            String nameSpaceName = parentNamespaces.get(toStrip).getName();
                            if( !candidateNamespace.equals(nameSpaceName) )
                            {
                                toStrip = -1;
                                break;
                            }
                        }
                        if( toStrip > 0 )
                        {
                            memberSpecificationComponents = memberSpecificationComponents.subList(toStrip, memberSpecificationComponents.size()); 
                            return internalResolveMembers(current, memberSpecificationComponents, false);

                        }
                    }
                }

	            
	            // This might be an implicit inherited class member
	            List<ISymbol> inheritances = t.findChildSymbols(SymbolFilterFactory.INHERITANCE_FILTER);

                
                // Handle member names with a single component:
                if( componentCount == 1 )
	            {
	            	// Only the first direct member with the name is used.
	            	List<ISymbol> members = current.findChildSymbols(new NameFilter(component, memberFilter));
	            	if(	!members.isEmpty() )
	            	{
	            		// We've found the appropriate matching member.
	            		List<ISymbol> result = new LinkedList<ISymbol>();
	            		result.add( members.get(0) );
	            		return result;
	            	}
	            	else
	            	if( members.isEmpty() )
	            	{
	            	    // Anonymous unions have a slightly different lookup:
	            	    List<ISymbol> anonymousUnions = current.findChildSymbols(this.ANONYMOUS_UNION_FILTER);
	            	    // Each anonymous union member is tried in turn, and the first whose type
	            	    // holds the field wins. If none does, the bases are searched below.
	            	    for( ISymbol anonymousUnionMember : anonymousUnions )
	            	    {
	                        // For anonymous members, we need to step up a level and first find a member that is an unnamed union:
                	    	ITypeSymbol unionType = anonymousUnionMember.asMemberSymbol().getType();
                	    	// Then search for a member _within_ that:
                	    	List<ISymbol> unionField = unionType.findChildSymbols(new NameFilter(component, memberFilter));
                	    	
                	    	if( unionField.size() > 0 )
                	    	{
                	    		// We've found the appropriate member on the anonymous union - return both.
                                List<ISymbol> result = new LinkedList<ISymbol>();
                                result.add( anonymousUnionMember );
                                result.add( unionField.get(0) );
                                return result;
                	    	}
	            	    }
	            	}
	            }
	            else // not "if( componentCount == 1 )..."
	            {
                    // We're looking for a scoped (BLAH::COMPONENT1) member within
                	
                	// Check for being current type in a chain:
                    if( typeSymbol.getName().equals(component) )
                    {
                    	// A leading component naming this type is dropped, and the rest is
                    	// resolved against the same type.
                    	List<String> remainingQuery = memberSpecificationComponents.subList(1, memberSpecificationComponents.size());
                    	return internalResolveMembers(typeSymbol, remainingQuery, false);
                    }
                    
                	// Check for being an immediate base class in a chain:
                    for( ISymbol inheritance : inheritances )
                    {
                        ITypeSymbol type = inheritance.asInheritanceSymbol().getType().getUnqualifiedType();
                        if( type.getName().equals(component) )
                        {
                        	List<String> remainingQuery = memberSpecificationComponents.subList(1, memberSpecificationComponents.size());
                        	List<ISymbol> result = internalResolveMembers(type, remainingQuery, false);
                        	// A failed lookup through a named base does not end the search. Later
                        	// bases and the general base search still run.
                        	if( result != null )
                        	{
                        		result.add( 0, inheritance );
                        		return result;
                        	}
                        }
                    }
	            }

                // Otherwise - enumerate our bases, looking for a member with the appropriate name.
                List<ISymbol> lastResult = null;
	            // Each base is searched with the full specifier and the same first flag, and its
	            // inheritance symbol goes at the head of any result. Every non-null list returned
	            // must therefore allow add(0, ...), as the LinkedLists built here do.
	            for( ISymbol inheritance : inheritances )
	            {
                    ITypeSymbol type = inheritance.asInheritanceSymbol().getType().getUnqualifiedType();
	                List<ISymbol> result = internalResolveMembers(type, memberSpecificationComponents, first);
	                if( result != null )
	                {
	                	result.add(0, inheritance);
	                	if( lastResult == null )
	                	{
	                		lastResult = result;
	                	}
	                	else
	                	{
	                		// When two bases find members of one class, the earlier chain is kept.
	                		// Otherwise the member is ambiguous, and the error names the last
	                		// component.
	                		lastResult = this.getDominator( lastResult, result );
	                		
	                		if( lastResult == null )
	                		{
	                		    String lastMemberName = memberSpecificationComponents.get( memberSpecificationComponents.size() - 1 );
	                			throw new DebugException( Messages.AMBIGUOUS_MEMBER.format(lastMemberName) );
	                		}
	                	}
	                }
	            }
	            
	            return lastResult;
	        }
	    }
        return null;
	}
	

	private static final ISymbolFilter PARENT_CLASS_FILTER = SymbolFilterFactory.getFilter(new int[]{SymbolKinds.STRUCTURE_TYPE, SymbolKinds.CLASS_TYPE});
	private List<ISymbol> getDominator(List<ISymbol> chainA, List<ISymbol> chainB) throws DebugException
	{
		// Both chains are accepted as the same result only when the members they end in
		// belong to the same class; otherwise the lookup is ambiguous.
		
		// retrieve the members in A and B that is ultimately found:
		ISymbol memberA = chainA.get(chainA.size()-1);
		ISymbol memberB = chainB.get(chainB.size()-1);
		
		ISymbol classA = memberA.findParentSymbol(PARENT_CLASS_FILTER);
		ISymbol classB = memberB.findParentSymbol(PARENT_CLASS_FILTER);

		// Classes are compared by reference, so two members with no parent class also count as the
		// same class.
		if( classA == classB)
		{
			return chainA;
		}
		
		return null;
	}
	
    private ISymbol findParentNamespace( final ISymbol typeSymbol ) throws DebugException
    {
        ISymbol result = typeSymbol.findParentSymbol( NAMESPACE_FILTER );
        // Fallback only; a namespace found directly on the symbol wins.
        if( result == null && typeSymbol.getProperties().hasSpecification() )
        {
            // In the case of member specifications, names must be resolved with the namespace of a member, not the member itself...
            result = typeSymbol.getProperties().getSpecification().findParentSymbol( NAMESPACE_FILTER );
        }
        return result;
    }


	private static final ISymbolFilter NAMESPACE_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.NAMESPACE);
	private final ISymbolFilter ANONYMOUS_UNION_FILTER = new ISymbolFilter()
	{
        @Override
        public boolean returnSymbol(ISymbol symbol) throws DebugException
        {
            // Accepts only kind 43 symbols whose type is kind 31 and whose name is empty or
            // "<anonymous union>".
            if( symbol.getKind() != SymbolKinds.MEMBER )
            {
                return false;
            }
            
            if( symbol.getProperties().hasType() )
            {
                ISymbol type = symbol.getProperties().getType();
                
                String name = symbol.getName();
                if( type.getKind() == SymbolKinds.UNION_TYPE )
                {
                    // An anonymous union may have an empty name:
                    if(name.isEmpty() || name.equals("<anonymous union>") )
                    {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
        {
            return null;
        }
	};
}
