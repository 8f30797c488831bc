/*
 * Builds "::"-joined qualified names for debug symbols by walking from a symbol up through its
 * parent chain. getFullyQualifiedName follows abstract-instance, specification and
 * namespace-extension links before climbing, and prefixes only named namespace, class, structure
 * and union ancestors. getFullyQualifiedId also takes in functions and block scopes, labelling
 * unnamed ones by their "$index" among sibling scopes, and starts the result with the compilation
 * unit's path.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class SymbolFormatter implements ISymbolFormatter
{
	public static ISymbolFormatter create()
	{
		return new SymbolFormatter();
	}
		
	@Override
	public String getFullyQualifiedName(ISymbol symbol) throws DebugException
	{
		var fullName = new StringBuilder();

		var name = symbol.getName();
		// An empty name skips the walk, so the result is the empty name itself.
		if (!name.isEmpty())
		{
			ISymbol token = symbol;
			
			while (token != null)
			{
				var props = token.getProperties();
				
				// Following these links before climbing means the parent is taken from the linked
				// declaration's scope, not from the instance's own scope.
				if (props.hasAbstractInstance())
				{
					token = props.getAbstractInstance();
				}
				else if (props.hasSpecification())
				{
					token = props.getSpecification();
				}
				else if (props.hasNamespaceExtension())
				{
					token = props.getNamespaceExtension();
				}
				else
				{
					token = token.getParentSymbol();
					if (token == null)
					{
						break;
					}
					
					switch (token.getKind()) 
					{
					case SymbolKinds.NAMESPACE:
					case SymbolKinds.CLASS_TYPE:
					case SymbolKinds.STRUCTURE_TYPE:
					case SymbolKinds.UNION_TYPE:
						{
							// Unnamed ancestors add no prefix but the walk goes on past them, so a
							// symbol x in class C in namespace N gives "N::C::x".
							if (!token.getName().isEmpty())
								fullName.insert(0, token.getName() + "::");
						}
						break;
					default:
						// Any other ancestor kind, such as a function, ends the walk and keeps
						// only the prefixes gathered so far.
						token = null;
						break;
					}
					
					if (token == null)
					{
						break;
					}
				}
				
			}
		}
		fullName.append(symbol.getName());
		
		return fullName.toString();
	}
	
	public String getFullyQualifiedId(ISymbol symbol) throws DebugException 
	{
		{
			// Only the symbol itself is redirected here, once, and its name is read from the
			// target of the link.
			var symbolProps = symbol.getProperties();
			if (symbolProps.hasAbstractInstance())
				symbol = symbolProps.getAbstractInstance();
			else if (symbolProps.hasSpecification())
				symbol = symbolProps.getSpecification();
		}
		
		var fullName = new StringBuilder();

		var name = symbol.getName();
		if (!name.isEmpty())
		{
			// The walk starts at the parent because the symbol's own name is appended at the end.
			ISymbol token = symbol.getParentSymbol();
			
			while(token != null)
			{
				var props = token.getProperties();
				
				if (props.hasAbstractInstance())
				{
					token = props.getAbstractInstance();
				}
				else if (props.hasSpecification())
				{
					token = props.getSpecification();
				}
				else if (props.hasNamespaceExtension())
				{
					token = props.getNamespaceExtension();
				}
				else
				{	
					switch (token.getKind()) 
					{
					case SymbolKinds.COMPILATION_UNIT:
						fullName.insert(0, "::");
						
						IPathString p;
						// The path is built from the compilation directory and unit name when a
						// directory is recorded, and this prefix always ends the walk.
						if (token.getProperties().hasCompilationDirectory())
							p = new PathString(token.getProperties().getCompilationDirectory(), token.getName());
						else
							p = new PathString(token.getName());
						
						fullName.insert(0, p.toString());
						token = null;
						break;
					case SymbolKinds.NAMESPACE:
					case SymbolKinds.FUNCTION:
					case SymbolKinds.CLASS_TYPE:
					case SymbolKinds.STRUCTURE_TYPE:
					case SymbolKinds.UNION_TYPE:
						if (!token.getName().isEmpty())
						{
							fullName.insert(0, token.getName() + "::");
							break;
						}
						// an unnamed scope is identified by its index within its parent
					case SymbolKinds.INLINED_FUNCTION:
					case SymbolKinds.CATCH_BLOCK:
					case SymbolKinds.LEXICAL_BLOCK:
					case SymbolKinds.TRY_BLOCK:
						String scopeIdWithinParent = getIndexWithinParent(token);
						// A scope not found among its parent's scopes stops the walk, so the
						// result has no file path prefix.
						if (scopeIdWithinParent != null)
							fullName.insert(0, scopeIdWithinParent + "::");
						else
							token = null;
						break;

					default:
						token = null;
						break;
					}
					
					if (token == null)
					{
						break;
					}
					
					// Only handled kinds climb here; the link branches above re-examine their
					// target without climbing.
					token = token.getParentSymbol();
				}
			}
		}
		fullName.append(symbol.getName());
		
		return fullName.toString();
	}

	/**
	 * Compares by identity against the parent's scope children, so the third scope gives "$2"; the
	 * parent must not be null.
	 */
	private String getIndexWithinParent(ISymbol symbol) throws DebugException
	{
		var parentScope = symbol.getParentSymbol();
		var parentsScopes = parentScope.findChildSymbols(SymbolFilterFactory.ANY_SCOPE);

		int i;
		for(i=0; i<parentsScopes.size(); i++)
		{
			if (parentsScopes.get(i)==symbol)
				return "$"+i;	
		}
		return null;
	}
}
