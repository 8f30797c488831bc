package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * A filter that determines whether a symbol should be returned from an iterator
 * over a set of symbols.
 */
public interface ISymbolFilter {
	/**
	 * Determine whether to return a symbol
	 * 
	 * @param symbol provides information about the symbol
	 * @return - true if the symbol should be returned false if it should be
	 *         ignored
	 * @throws DebugException if anything goes wrong with the filter process.
	 */
       boolean returnSymbol(ISymbol symbol) throws DebugException;
       
       /**
        * Selects which children of the symbol to search further. This is a separate call from
        * returnSymbol.
        */
       List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException;
}
