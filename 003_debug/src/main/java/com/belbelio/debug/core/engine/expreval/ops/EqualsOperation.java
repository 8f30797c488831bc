/*
 * Tests two values for equality in each numeric width and reports the outcome as an int, 1 when
 * equal and 0 otherwise, rather than as a boolean.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

/**
 * An equality operation combining a left and a right hand side operation.
 */
public class EqualsOperation extends PairBooleanOperation
{

	public EqualsOperation(IExpressionValue lhs, IExpressionValue rhs)
	{
		super(lhs, rhs);
	}

	@Override
	protected int doOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		return op1 == op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(short op1, short op2) throws ExpressionEvalException
	{
		return op1 == op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(int op1, int op2) throws ExpressionEvalException
	{
		return op1 == op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(long op1, long op2) throws ExpressionEvalException
	{
		return op1 == op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		// Integer128 values are compared through compareTo rather than ==, which would compare
		// object references; a result of zero counts as equal.
		return op1.compareTo(op2) == 0 ? 1 : 0;
	}

	@Override
	protected int doOperation(float op1, float op2) throws ExpressionEvalException
	{
		// Primitive float equality: NaN is never equal to anything, itself included, while 0.0 and
		// -0.0 are equal.
		return op1 == op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(double op1, double op2) throws ExpressionEvalException
	{
		return op1 == op2 ? 1 : 0;
	}
	
	@Override
	protected int doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		// Equality does not depend on signedness, because equal bit patterns are equal whether
		// read signed or unsigned, so the unsigned variants repeat the signed test.
		return op1 == op2 ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(short op1, short op2) throws ExpressionEvalException
	{
		return op1 == op2 ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException
	{
		return op1 == op2 ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(long op1, long op2) throws ExpressionEvalException
	{
		return op1 == op2 ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		return op1.compareTo(op2) == 0 ? 1 : 0;
	}
}
