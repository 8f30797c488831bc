package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * The interface wrapper that represents an expression which is used to find the payload of a symbol
 */
public interface ILocationDescription
{
	/**
	 * The type is passed in so the result can be built as a value of that type.
	 */
	IExpressionValue evaluate(ISymbolContext context, ITypeSymbol type) throws DebugException, TargetException;
}
