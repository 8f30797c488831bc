package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

/**
 * A dual-operand numeric operation to perform a greater than or equal to operation.
 */
public class GreaterThanOrEqualOperation extends PairBooleanOperation
{

	public GreaterThanOrEqualOperation(IExpressionValue lhs, IExpressionValue rhs)
	{
		super(lhs, rhs);
	}

	@Override
	protected int doOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		return op1 >= op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(short op1, short op2) throws ExpressionEvalException
	{
		return op1 >= op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(int op1, int op2) throws ExpressionEvalException
	{
		return op1 >= op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(long op1, long op2) throws ExpressionEvalException
	{
		return op1 >= op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(float op1, float op2) throws ExpressionEvalException
	{
		// A NaN operand yields 0, so this is not the same as the negation of a less-than test.
		return op1 >= op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(double op1, double op2) throws ExpressionEvalException
	{
		return op1 >= op2 ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		// The operands go through unsigned() first, so byte -1 is read as 255 and ranks at or
		// above any other byte.
		return unsigned(op1) >= unsigned(op2) ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(short op1, short op2) throws ExpressionEvalException
	{
		return unsigned(op1) >= unsigned(op2) ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException
	{
		return unsigned(op1) >= unsigned(op2) ? 1 : 0;
	}
	@Override
	protected int doUnsignedOperation(long op1, long op2) throws ExpressionEvalException
	{
		// If the sign bits of both operands are the same, then op1 >= op2 works because a twos complement representation
		// of an unsigned value now wraps only after the unsigned maximum value.
		
		boolean condition = (op1 >= op2) ^ (op1 < 0) ^ (op2 < 0);
		
		// For op1 = 1 and op2 = -1, the signed test is true and only op2 is negative, so the
		// result is 0: unsigned 1 is below 2^64 - 1. Equal operands have equal signs, so their
		// signed result 1 is kept.
		return condition ? 1 : 0;
	}

	@Override
	protected int doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		return op1.compareTo(op2) >= 0 ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		// If the sign bits of both operands are the same, then op1 >= op2 works because a twos complement representation
		// of an unsigned value now wraps only after the unsigned maximum value.
		
		boolean condition = (op1.compareTo(op2) >= 0) ^ (op1.compareTo(Integer128.ZERO) < 0) ^ (op2.compareTo(Integer128.ZERO) < 0);
		
		// The sign of each 128-bit value is found by comparing it with ZERO, and the same rule
		// applies at 128 bits.
		return condition ? 1 : 0;
	}
}
