package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IAggregateTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents an aggregate type symbol.
 * 
 */
public class AggregateTypeSymbol extends StructuredTypeSymbol implements
		IAggregateTypeSymbol {

	/**
	 * Constructor.
	 * @param parent the parent for this symbol.
	 * @param name the name for this symbol.
	 *
	 * @throws DebugException on failure
	 */
	AggregateTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		super(parent, name);
	}

	@Override
	public int getKind() throws SymbolException {
		// getWeight places this -1 kind in its default, lowest-precedence group.
		return SymbolKinds.AGGREGATE_TYPE; // no symbol kind defined for an aggregate type.
	}

	@Override
	public IAggregateTypeSymbol asAggregateTypeSymbol() {
		return this;
	}

	/**
	 * Together with asAggregateTypeSymbol returning this, callers that test isAggregate can
	 * convert without an exception.
	 */
	@Override
	public boolean isAggregate() throws DebugException {
		return true;
	}

}
