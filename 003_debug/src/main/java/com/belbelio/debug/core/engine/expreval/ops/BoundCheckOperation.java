package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * Implements bound checking for array indexing.
 *
 */
public class BoundCheckOperation extends NumericOperation
{

	/** The index value. */
	private IExpressionValue indexValue;

	/** The array type. */
	private ITypeSymbol arrayType;

	/** The log */
	private static Log log = LogFactory.getLog(ArrayIndexOperation.class);

	/**
	 * Instantiates a new bound check operation.
	 *
	 * @param indexValue the index value
	 * @param arrayType the array type
	 */
	public BoundCheckOperation(IExpressionValue indexValue, ITypeSymbol arrayType)
	{
		this.indexValue = indexValue;
		this.arrayType = arrayType;
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory expressionValueFactory, ISymbolContext symbolContext)
	          throws DebugException
	{
		int index = (int) indexValue.readTypedAsLong(symbolContext.getExecutionContext());
		// An out-of-range index only logs a warning. Evaluation still goes on with the same index,
		// so the element can still be read.
		if (!SymbolUtil.isWithinArrayBounds(symbolContext, arrayType, index))
		{
			log.warn(Messages.ARRAY_INDEX_OUT_OF_BOUNDS.format());
		}
		// The index value is returned unchanged, so this operation can wrap an index operand
		// without changing the result of the expression.
		return indexValue;
	}

}
