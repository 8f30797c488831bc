package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Stored through ISymbolProperties.setProvider, it fills a scope's children only once they are
 * requested.
 */
public interface ISymbolProvider {

	/**
	 * Provide the given scope symbol with its child symbols. This will only be called
	 * if the enclosing scope was identified as being a target for the provider.
	 * 
	 * @return a boolean indicating whether the calling symbol should stop iterating over its children
	 */
	boolean provideChildren(IScopeSymbol parent) throws DebugException;
}
