package com.belbelio.debug.core.engine.expreval.builtins;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Shared body of strcmp and strncmp. When a third argument is present it limits the number of
 * bytes compared.
 */
public abstract class AbstractStrcmpFunction extends AbstractNativeFunction {

	protected AbstractStrcmpFunction(String name, ITypeSymbol... types) throws DebugException {
		super(name, types);
	}

	@Override
	public IExpressionValue apply(ISymbolContext context, List<IExpressionValue> arguments) throws DebugException {
		IExpressionValue v1 = arguments.get(0);
		IExpressionValue v2 = arguments.get(1);
		IExecutionContext execContext = context.getExecutionContext();

		int count;
		if (arguments.size() > 2) {
			// The count is narrowed to int. A negative count is reported against parameter 3.
			count = (int) arguments.get(2).readTypedAsLong(execContext);
			if (count < 0)
				throw new ExpressionEvalException(
						Messages.INVALID_PARAMETER.format(getName(), Integer.valueOf(3), Integer.valueOf(count)));
		} else {
			// A count of -1 means unbounded: comparing stops only at a difference or a shared zero
			// byte.
			count = -1;
		}

		int result = 0;
		for (int i = 0; count == -1 || (count > 0 && i < count); ++i) {
			long b1 = readByte(execContext, context, v1, i);
			long b2 = readByte(execContext, context, v2, i);
			// The result is the difference of the first differing pair, or 0 when both strings end
			// together.
			result = (int) (b1 - b2);
			// When b1 is 0 and b1 equals b2, both strings have ended.
			if (b1 != b2 || b1 == 0)
				break;
		}

		// Note that we do not try to specify the size or encoding of the return value.
		// The client has to know anyway and should have a good idea how to interpret this result. They
		// should also be able to read back the value as a long.
		return ExpressionEvaluatorFactory.createIntExpressionDescription(result).evaluate(context);
	}
}
