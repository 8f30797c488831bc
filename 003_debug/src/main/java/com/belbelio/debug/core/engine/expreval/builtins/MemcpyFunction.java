/*
 * Implements memcpy for the expression evaluator: reads count bytes from the source argument,
 * writes them to the destination, and returns the destination value.
 */
package com.belbelio.debug.core.engine.expreval.builtins;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class MemcpyFunction extends AbstractNativeFunction {
	final static String COMMAND = "memcpy"; //$NON-NLS-1$

	/**
	 * Both pointers are to void, so checkArgumentTypes accepts any pointer, array or aggregate
	 * argument there; the int count accepts a base type no wider than int that is not float,
	 * address or boolean.
	 */
	public MemcpyFunction(ISymbolContext context) throws DebugException {
		super(COMMAND,
				SymbolUtil.getPointer(SymbolUtil.findUnspecifiedTypeSymbol(context.getSymbolTable(), "void"), context), //$NON-NLS-1$
				SymbolUtil.getPointer(SymbolUtil.findUnspecifiedTypeSymbol(context.getSymbolTable(), "void"), context), //$NON-NLS-1$
				SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "int")); //$NON-NLS-1$
	}

	@Override
	public IExpressionValue apply(ISymbolContext context, List<IExpressionValue> arguments) throws DebugException {
		IExpressionValue v1 = arguments.get(0);
		IExpressionValue v2 = arguments.get(1);
		IExecutionContext execContext = context.getExecutionContext();

		int count = (int) arguments.get(2).readTypedAsLong(execContext);
		if (count < 0)
			throw new ExpressionEvalException(
					Messages.INVALID_PARAMETER.format(COMMAND, Integer.valueOf(3), Integer.valueOf(count)));

		// The source may be an array, pointer or aggregate, but writeBytes takes only an array or
		// pointer destination and otherwise throws IllegalArgumentException.
		byte data[] = readBytes(execContext, context, v2, count);
		writeBytes(execContext, context, v1, data);

		return v1;
	}
}
