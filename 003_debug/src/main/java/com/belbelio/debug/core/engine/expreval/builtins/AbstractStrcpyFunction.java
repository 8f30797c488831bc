/*
 * Copies a zero-terminated byte string from the second argument into the first, byte by byte via
 * readByte and writeByte, and returns the destination; an optional third argument caps the length.
 */
package com.belbelio.debug.core.engine.expreval.builtins;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * This is a variant of <code>strcpy</code>.
 * <p>
 * Null character is written if source string is exhausted before length
 * characters have been copied.
 * </p>
 */
public abstract class AbstractStrcpyFunction extends AbstractNativeFunction {

	AbstractStrcpyFunction(String name, ITypeSymbol... types) {
		super(name, types);
	}

	@Override
	public IExpressionValue apply(ISymbolContext context, List<IExpressionValue> arguments) throws DebugException {
		IExpressionValue v1 = arguments.get(0);
		IExpressionValue v2 = arguments.get(1);
		IExecutionContext execContext = context.getExecutionContext();

		// -1 marks a missing length argument, so the copy stops only at a zero byte.
		int count;
		if (arguments.size() > 2) {
			count = (int) arguments.get(2).readTypedAsLong(execContext);
			if (count < 0)
				throw new ExpressionEvalException(
						Messages.INVALID_PARAMETER.format(getName(), Integer.valueOf(3), Integer.valueOf(count)));
		} else {
			count = -1;
		}

		int written = 0;
		// Example: count 5 and source "ab" copies 'a', 'b' and the zero, leaving written at 3;
		// count 0 runs no iteration.
		for (int i = 0; count == -1 || (count > 0 && i < count); ++i) {
			long b1 = readByte(execContext, context, v2, i);
			writeByte(execContext, context, v1, i, b1);
			written++;
			if (b1 == 0)
				break;
		}

		// Continuing the example, offsets 3 and 4 are zeroed; with count -1 nothing is padded,
		// since written is never below -1.
		if (count != 1) {
			for (; written < count; written++) {
				writeByte(execContext, context, v1, written, 0);
			}
		}

		return v1;
	}
}
