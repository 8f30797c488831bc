/*
 * Turns a true or false literal into an expression value of the symbol table's "int" base type,
 * holding 1 or 0. apply looks up that type, reads its bit width through the execution context, and
 * encodes the number with the inherited getBytesFromInt. It then hands these to the factory as a
 * value location.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * Implements the Boolean operation.
 */
public class BooleanOperation extends NumericOperation
{
	/** The value. */
	private boolean value;

	/**
	 * Instantiates a new Boolean operation.
	 *
	 * @param value the value, true or false
	 */
	public BooleanOperation(boolean value)
	{
		this.value = value;
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory expressionValueFactory, ISymbolContext symbolContext)
          throws TargetException, DebugException, ExpressionEvalException
	{
		// The result is typed as the base type named "int" rather than a separate boolean type.
		ITypeSymbol typeSymbol = SymbolUtil.findBaseTypeSymbol(symbolContext.getSymbolTable(), "int"); //$NON-NLS-1$
		// The width is read from the underlying type through the execution context, so it follows
		// the target's int size, for example 32 bits.
		long size = typeSymbol.getUnderlyingType().getSizeInBits(symbolContext).readTypedAsLong(symbolContext.getExecutionContext());
		// true is encoded as 1 and false as 0.
		byte[] result = getBytesFromInt(value ? 1 : 0);
		// The same bit width is passed for both size arguments, with offset 0, so the value fills
		// its whole container.
		return expressionValueFactory.createValueLocation(symbolContext, typeSymbol, size, size, 0, result);
	}

}
