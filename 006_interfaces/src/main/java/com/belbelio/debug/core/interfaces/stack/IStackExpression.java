package com.belbelio.debug.core.interfaces.stack;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

/**
 * Represents an expression that may define the location of a resource. Provides a callback to evaluate the expression to an {@link IAddress}
 * <p>
 * The interpretation of an expression is somewhat context-dependent.
 *
 */
public interface IStackExpression {
	/**
	 * Evaluates the expression to an {@link IAddress} for a symbol context.
	 *
	 * @param context the symbol context to use when evaluation the expression
	 * @return the {@link IAddress} to which the expression evaluates, <code>null</code> if the expression cannot be evaluated.
	 * @throws DebugException
	 */
	public IAddress evaluate(ISymbolContext context) throws DebugException;
}
