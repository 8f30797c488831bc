package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * Address lookups return lists because ranges can overlap, so callers must handle more than one
 * symbol for an address.
 */
public interface ISymbolTable {

	/**
	 * returns the symbols associated with the given addresses. In case of overlapping,
	 * e.g. inline function defs or aliases, there may be more than one symbol associated.
	 */
	List<IAddressRangeSymbol> findSymbolsByAddress(IAddress address, ISymbolFilter symbolFilter) throws DebugException;

	/**
	 * Takes the same arguments and gives the same result type as findSymbolsByAddress, but is
	 * limited to symbols already loaded.
	 */
	List<IAddressRangeSymbol> findLoadedSymbolsByAddress(IAddress address, ISymbolFilter symbolFilter) throws DebugException;

	/**
	 * returns the symbol associated with the given addresses with the op being the nearest address range symbol
	 * that this address matches.
	 */
	List<IAddressRangeSymbol> findNearestSymbolsByAddress(IAddress address, ISymbolFilter symbolFilter) throws DebugException;
	
	
	/**
	 * finds symbols matching the given filter in the given scope
	 * @param scopeSymbol the scope in whose declaration/definition scope we are looking for a symbol
	 * @return the symbols found
	 */
	List<ISymbol> findSymbolsInScope(IScopeSymbol scopeSymbol, ISymbolFilter symbolFilter) throws DebugException;

	/**
	 * Find symbols within a given scope, optionally ignoring those which are marked as 'external'.
	 * 
	 * @param scopeSymbol the scope in whose declaration/definition scope we are looking for a symbol
	 * @return the symbols found
	 */
	List<ISymbol> findSymbolsInScopeWithNonExtern(IScopeSymbol scopeSymbol, ISymbolFilter symbolFilter) throws DebugException;

	
	/**
	 * finds symbols with a given name, matching the given filter in the given scope
	 * @param scopeSymbol the scope in whose declaration/definition scope we are looking for a symbol
	 * @return the symbols found
	 */
	List<ISymbol> findSymbolsByNameInScope(String name, IScopeSymbol scopeSymbol, ISymbolFilter symbolFilter) throws DebugException;


	/**
	 * finds symbols matching the given filter in the given scope, without following imports
	 * @param scopeSymbol the scope in whose declaration/definition scope we are looking for a symbol
	 * @param includeInherited whether to include inherited symbols
	 * @param goIntoAggregates whether to look into aggregates
	 * @param goIntoNamespacesOrFiles whether to look into namespaces or file name spaces
	 * @return the symbols found
	 */
	List<ISymbol> findSymbolsInScope(IScopeSymbol scopeSymbol, ISymbolFilter symbolFilter,
			boolean includeInherited, boolean goIntoAggregates, boolean goIntoNamespacesOrFiles) throws DebugException;


	/**
	 * Finds the root symbol, the whole symbol tree is available under this
	 * root. Beware that this root may be an incomplete version of all symbols.
	 * May use special dummy symbol classes to represent not loaded entities.
	 */
	IRootSymbol getRootSymbol();


	/**
	 * find the most local scope symbol for an address
	 */
	IAddressRangeScopeSymbol getMostLocalScopeSymbol(IAddress address, ISymbolFilter symbolFilter) throws DebugException;

	/**
	 * find the global scope symbol for an address (unit or higher).
	 */
	IScopeSymbol getGlobalScopeSymbol(IAddress address) throws DebugException;


	/**
	 * get the symbol factory - this requires the symbol table to lift the mutability
	 * constraint for the already finished symbol.
	 */
	ISymbolFactory getSymbolFactory() throws DebugException;


	/**
	 * Like getRootSymbol, declares no exception, so callers need no DebugException handling to
	 * obtain it.
	 */
	INameMangler getNameMangler();

}
