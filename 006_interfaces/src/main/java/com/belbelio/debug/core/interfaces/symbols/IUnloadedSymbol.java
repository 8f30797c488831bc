package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.IProperties;

/**
 * This symbol is returned instead of symbols which had to be decoupled when the symbol
 * table was transported in response to a user query. They might be loaded once the
 * operator (e.g. ISymbol.getScopes) arrives back at the actual remote location.
 * <p>
 * The getKind, getName, and getProperties queries can be performed without causing
 * a symbol loading effort.
 *
 */
public interface IUnloadedSymbol {
	/**
	 * symbol kind as defined in ISymbol interface
	 */
	int getKind() throws SymbolException;
	
	/**
	 * @return null if no name available. Do not use if you are not sure about the symbol kind.
	 */
	String getName() throws SymbolException;

	/**
	 * Unlike getKind and getName, declares DebugException rather than SymbolException; the class
	 * comment still counts it among queries that need no loading.
	 */
	IProperties getProperties() throws DebugException;
}
