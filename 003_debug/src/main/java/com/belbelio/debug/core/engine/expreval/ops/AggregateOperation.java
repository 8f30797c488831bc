/*
 * Builds one value from a list of expression values. It creates an unnamed aggregate type under
 * the symbol table's root and adds one member for each value in list order. It then reads each
 * value's bytes through the execution context and concatenates them. The aggregate's size is set
 * to the concatenated length in bits, and those bytes become the new value's contents.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.IAggregateTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Takes a list of expressions and concatenates their data. The type of
 * the result is an aggregate with a member for each entry in the list.
 */
public class AggregateOperation extends NumericOperation {

	/**
	 * Copied in the constructor, so later changes to the caller's list do not change this
	 * aggregate.
	 */
	private List<IExpressionValue> values;

	public AggregateOperation(List<IExpressionValue> values) {
		this.values = new ArrayList<IExpressionValue>(values);
	}
	
	

	@Override
	public IExpressionValue apply(IExpressionValueFactory factory,
			ISymbolContext context) throws TargetException, DebugException,
			ExpressionEvalException {

		ISymbolFactory symbolFactory = context.getSymbolTable().getSymbolFactory();
		IRootSymbol root = context.getSymbolTable().getRootSymbol();
		IAggregateTypeSymbol symbol = symbolFactory.createAggregateTypeSymbol(root, null);
		for (IExpressionValue v : values) {
			// Members are added in list order, matching the order in which their bytes are
			// concatenated below.
			symbolFactory.createMemberSymbol((IScopeSymbol) symbol, null, v.getTypeSymbol(), null);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		for (IExpressionValue v : values) {
			try {
				// ByteArrayOutputStream.write(byte[]) is declared to throw IOException but does
				// not for an in-memory stream.
				baos.write(v.readTyped(context.getExecutionContext()));
			} catch (IOException ioe) {
				// can't happen
				throw new RuntimeException("impossible exception: ", ioe);
			}
		}
		// A 4-byte value followed by a 2-byte value gives 6 bytes, so the aggregate size becomes
		// 48 bits.
		byte [] ba = baos.toByteArray();
		((IStructuredTypeSymbol)symbol).setSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(ba.length*8));
		
		// Container size and size are both the full bit length at offset 0, so the value spans
		// every concatenated byte.
		return factory.createValueLocation(context, (ITypeSymbol) symbol, ba.length*8, ba.length*8, 0L, ba);

	}
}
