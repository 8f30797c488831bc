package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * The interface wrapper that represents an expression which is used to find the
 * offset of a given member within a structured type
 */
public interface IMemberLocationDescription
{
	/**
	 * The parent value is the containing object, the base from which the member offset is worked
	 * out.
	 */
	public IExpressionValue evaluate(ISymbolContext context, IExpressionValue parentValue) throws DebugException, TargetException;
}
