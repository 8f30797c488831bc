/*
 * Computes an expression value from a symbol context, an object value and a vtable value in a
 * single evaluate call.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.TargetException;

public interface IUseLocationDescription {
	/**
	 * Takes the same three arguments as ISymbolProperties.getUseLocation, whose setter stores this
	 * type.
	 */
	IExpressionValue evaluate(ISymbolContext context, IExpressionValue object, IExpressionValue vtable) throws DebugException, TargetException;
}
