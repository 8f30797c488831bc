package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Implements the array-index operation.
 */
public class ArrayIndexOperation extends NumericOperation
{

	/** The array. */
	private IExpressionValue lhs;

	/** The index. */
	private IExpressionValue rhs;

	/** The element type. */
	private ITypeSymbol elementType;

	/**
	 * Instantiates a new operation to index into an array.
	 *
	 * @param lhs the left hand side of the operation - the array
	 * @param rhs the right of the operation - the index
	 * @param elementType the element type of the array.
	 */
	public ArrayIndexOperation(IExpressionValue lhs, IExpressionValue rhs, ITypeSymbol elementType)
	{
		this.lhs = lhs;
		this.rhs = rhs;
		this.elementType = elementType;
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory expressionValueFactory, ISymbolContext symbolContext)
	          throws TargetException, DebugException, ExpressionEvalException
	{
		// The element size comes from the symbol table for this context, so the stride follows the
		// target's layout of the element type.
		long elementSize = SymbolUtil.getSymbolSize(elementType, symbolContext);
		IExpressionValue arrayAddress = lhs;

		ILocation loc = lhs.getLocation();
		IExecutionContext execContext = symbolContext.getExecutionContext();

		// The index is read as a signed long, and negative values are passed on unchanged because
		// no bounds check happens here.
		long val = rhs.readTypedAsLong(execContext);

		// The element size and the raw index are passed separately with a bit offset of 0, and the
		// array location's container size is reused for the element.
		return expressionValueFactory.createElementLocation(symbolContext, elementType, loc.getContainerSize(),
		          elementSize, 0, arrayAddress, val);
	}

}
