package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

/**
 * This symbol represents a sub-rang type; this is a range described by upper and lower values. When doing a search for
 * a type, look through all intermediate types to match the given search type.
 */
public interface ISubrangeTypeSymbol extends ITypeSymbol
{
	
	/**
	 * Get the lower bound of the sub-range.
	 * @return the lower bound of the sub-range
	 * @throws DebugException
	 * @see hasLowerBound
	 */
	IExpressionValue getLowerBound(ISymbolContext context) throws DebugException;

	/**
	 * Sets the lower bound as an expression value.
	 * Note, if the given symbol is an array subrange type, the bound expression should be non-negative
	 * @param expr
	 * @throws DebugException
	 * @see hasLowerBound
	 */
	void setLowerBound(IExpressionDescription expr) throws DebugException;

	/**
	 * Returns true if this symbol has a lower bound; if it does;
	 * getLowerBound() may be used to return the description. 
	 * @throws DebugException
	 */
	boolean hasLowerBound() throws DebugException;

	/**
	 * Get the upper bound of the sub-range.
	 * @return the upper bound of the sub-range
	 * @throws DebugException
	 * @see hasUpperBound
	 */
	IExpressionValue getUpperBound(ISymbolContext context) throws DebugException;

	/**
	 * Sets the upper bound as an expression value.
	 * @param expr
	 * @throws DebugException
	 * @see hasUpperBound
	 */
	void setUpperBound(IExpressionDescription expr) throws DebugException;

	/**
	 * Returns true if this symbol has a upper bound;
	 * @throws DebugException
	 */
	boolean hasUpperBound() throws DebugException;
}
