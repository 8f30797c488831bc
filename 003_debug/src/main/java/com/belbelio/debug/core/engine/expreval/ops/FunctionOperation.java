/*
 * Evaluates a native function call by handing the stored arguments and the symbol context to the
 * INativeFunction, and returns whatever value it produces.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expressions.INativeFunction;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation to implement an {@link INativeFunction}.
 */
public class FunctionOperation extends NumericOperation
{

	private INativeFunction function;
	private ArrayList<IExpressionValue> args;

	public FunctionOperation(INativeFunction function, List<IExpressionValue> args)
	{
		super();
		this.function = function;
		// The argument list is copied into a new ArrayList, so later changes to the caller's list
		// do not alter the arguments used at apply time.
		this.args = new ArrayList<IExpressionValue>(args);
	}
	
	
	@Override
	public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, DebugException, ExpressionEvalException
	{
		return function.apply(context, args);
	}

}
