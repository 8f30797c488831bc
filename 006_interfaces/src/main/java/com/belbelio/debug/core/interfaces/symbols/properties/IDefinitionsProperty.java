package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;

import java.util.List;

/**
 * Symbols, a collection of all definitions for a declaration.
 */
public interface IDefinitionsProperty 
{
	/**
	 * Check if there are definitions.
	 * @return <code>true</code> if the property is defined
	 * @throws DebugException
	 */
	public boolean hasDefinitions() throws DebugException;

	/**
	 * @return the set of definitions
	 * @throws DebugException
	 */
	public List<ISymbol> getDefinitions() throws DebugException;

	/**
	 * Set the list of definitions.
	 * 
	 * @param definitionsList  The list of definitions to set.
	 * @throws DebugException
	 */
	public void setDefinitions(List<ISymbol> definitionsList) throws DebugException;
}
