/*
 * evaluate computes an IExpressionValue within a given symbol context. It may fail with either a
 * debug or a target exception.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.TargetException;

public interface IExpressionDescription
{
	IExpressionValue evaluate(ISymbolContext context) throws DebugException, TargetException;
}
