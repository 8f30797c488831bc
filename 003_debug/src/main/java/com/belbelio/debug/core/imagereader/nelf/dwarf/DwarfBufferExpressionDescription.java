/*
 * Evaluates a DWARF expression stored in a DwarfBuffer against a symbol context and returns the
 * result as an integer expression value. Each call builds a new DwarfExpressions evaluator from
 * the context's connection and stack frame, together with the stored base address and callback.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.imagereader.nelf.dwarf.info.DwarfParserExpressionCallback;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.io.IOException;

/**
 * An expression description that evaluates a DWARF expression held in a
 * buffer to an integer value.
 * 
 */
public class DwarfBufferExpressionDescription implements IExpressionDescription {
	
	private final DwarfParserExpressionCallback callback;
	private final DwarfBuffer buffer;
	private IAddress baseAddress;

	public DwarfBufferExpressionDescription(IAddress baseAddress, final DwarfBuffer buffer, DwarfParserExpressionCallback aCallback) {
		this.buffer = buffer;
		this.baseAddress = baseAddress;
		this.callback = aCallback;
	}

	public IExpressionValue evaluate(ISymbolContext context)
	throws DebugException {
		IConnection connection = context.getConnection();
		IStackFrame frame = context.getStackFrame();

		try {
			// The same buffer serves every evaluation, so it is rewound first; without this, a
			// second call would start where the first stopped.
			buffer.position(0);
			DwarfExpressions expressionEvaluator = new DwarfExpressions(baseAddress, connection, callback, frame);
			expressionEvaluator.evaluate(buffer);

			long result = expressionEvaluator.getResult().longValue();
			// The evaluator's result is taken as a long and wrapped as an integer expression,
			// which is evaluated in the same context; read errors surface below as DebugException.
			return ExpressionEvaluatorFactory.createIntExpressionDescription(result).evaluate(context);
		} catch (IOException e) {
			throw new DebugException(Messages.CANNOT_DECODE_TYPE, e);
		}
	}

}
