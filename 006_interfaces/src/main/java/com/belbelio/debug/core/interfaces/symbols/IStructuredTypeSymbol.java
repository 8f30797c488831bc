package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.IDefinitionsProperty;

import java.util.List;

/**
 * This is an abstract symbol in the class hierarchy used by structured types. These are types that are comprised of
 * other types. A structured type physically resides in memory in a structured manner (i.e. other simple or structured
 * types exist as members of the structured type). Compound types (e.g. arrays) do not physically reside in memory in a
 * structured manner. Instead they allow collections of types to be build up that re used elsewhere (for example an array
 * of simple types.
 */
public interface IStructuredTypeSymbol extends ITypeSymbol, IScopeSymbol, IDefinitionsProperty
{
	/**
	 * Recursively get a list of (possibly filtered) data members of the structured type
	 * 
	 * @param filter specifies wether types should be included, or just a specific set, also any additional filtering
	 * @return list of member symbols
	 * @throws DebugException
	 */
	List<IMemberSymbol> listMembers(ISymbolFilter filter) throws DebugException;
}
