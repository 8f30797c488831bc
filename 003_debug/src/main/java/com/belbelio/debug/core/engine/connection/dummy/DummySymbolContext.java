/*
 * Answers symbol queries for one execution context of the dummy connection using scopes from the
 * symbol controller's table. Global lookups start from the global scope found for the current
 * program address. Local lookups use a scope set through setMostLocalScopeSymbol when there is
 * one, and otherwise the most local scope at the program address. The by-name variants wrap the
 * caller's filter in a NameFilter and reuse these paths. It also builds the single top-level stack
 * frame and reports a pointer size fixed at construction.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.connection.ConnectionSymbolContext;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class DummySymbolContext extends ConnectionSymbolContext {
	private final DummyConnection connection;
	/**
	 * Fetched once in the constructor and used by the find methods; getMostLocalScopeSymbol asks
	 * the controller for the table again instead.
	 */
	private final ISymbolTable symTab;
	private final int pointerSize;
	/**
	 * Null means no override is set, so scope lookups fall back to the program address.
	 */
	private IScopeSymbol localScope = null;

	public DummySymbolContext(DummyConnection conn, IExecutionContext ex, int pointerSize)
			throws FeatureNotSupportedException {
		super(conn, ex);
		this.pointerSize = pointerSize;
		connection = conn;
		symTab = connection.getSymbolController().getSymbolTable();
	}

	/**
	 * Find all global/extern symbols matched by the given filter.
	 * <p>
	 * Matches any symbols that are not declared in a function scope (this includes
	 * static/file-scope symbols).
	 */
	@Override
	public List<ISymbol> findGlobalSymbols(ISymbolFilter symbolFilter) throws DebugException, TargetException {
		// The program address selects which global scope applies, so results can differ from one
		// address to another.
		IAddress addr = getProgramAddress();
		IScopeSymbol gscope = symTab.getGlobalScopeSymbol(addr);

		return symTab.findSymbolsInScope(gscope, symbolFilter);
	}

	/**
	 * Find all matching globals including those without globally unique names, such
	 * as static globals, using the given filter.
	 */
	@Override
	public List<ISymbol> findGlobalAndFileScopeSymbols(ISymbolFilter nameFilter) throws DebugException {
		IAddress addr = getProgramAddress();
		IScopeSymbol gscope = symTab.getGlobalScopeSymbol(addr);
		// Unlike findGlobalSymbols, this search also returns non-extern symbols from the global
		// scope, such as file statics.
		return symTab.findSymbolsInScopeWithNonExtern(gscope, nameFilter);
	}

	/**
	 * Find all symbols that are local to the currently selected context (a variable
	 * or a non-static symbol that is declared in the current function scope).
	 */
	@Override
	public List<ISymbol> findLocalSymbols(ISymbolFilter symbolFilter) throws DebugException {

		// A scope set through setMostLocalScopeSymbol takes priority over the address lookup.
		if (localScope == null) {
			IAddress addr = getProgramAddress();
			// A null filter is passed for the scope itself, so the innermost scope is always used.
			// The caller's filter applies only to the symbols inside it, and the result is cast to
			// IScopeSymbol.
			return symTab.findSymbolsInScope((IScopeSymbol) symTab.getMostLocalScopeSymbol(addr, null), symbolFilter);
		} else {
			return symTab.findSymbolsInScope(localScope, symbolFilter);
		}
	}

	@Override
	public List<ISymbol> findGlobalSymbolsByName(String name, ISymbolFilter filter)
			throws DebugException, TargetException {
		// NameFilter receives both the name and the caller's filter, and findGlobalSymbols then
		// applies the combined filter within the global scope.
		return findGlobalSymbols(new NameFilter(name, filter));
	}

	@Override
	public List<ISymbol> findLocalSymbolsByName(String name, ISymbolFilter filter)
			throws DebugException, TargetException {
		return findLocalSymbols(new NameFilter(name, filter));
	}
	
	public void setMostLocalScopeSymbol(IScopeSymbol scope) {
		localScope = scope;
	}

	@Override
	public IScopeSymbol getMostLocalScopeSymbol(ISymbolFilter filter) throws DebugException {
		if (localScope != null) {
			// With an override set, the filter only decides between that one scope and null; no
			// other scope is searched.
			if ((filter != null) && !filter.returnSymbol(localScope)) {
				return null;
			}

			return localScope;
		}

		// Without an override, the address comes from the connection's execution state rather than
		// from getProgramAddress, which the find methods use.
		IAddress addr = connection.getExecutionState().getExecutionAddress(getExecutionContext());

		return (IScopeSymbol) connection.getSymbolController().getSymbolTable().getMostLocalScopeSymbol(addr, filter);
	}

	@Override
	public IStackFrame getStackFrame() throws DebugException {
		// Each call builds a new frame whose call frame address is the target's top of stack for
		// this context.
		IAddress cfa = connection.getTargetAbstraction().getTopOfStackAddress(getExecutionContext());
	    return new DummyStackFrame(connection, getExecutionContext(), this, cfa);
	}

	@Override
	public int getPointerSizeInBits(IExecutionContext execContext) throws FeatureNotSupportedException {
		// The context argument is ignored; every context gets the constructor value.
		return pointerSize;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
}
