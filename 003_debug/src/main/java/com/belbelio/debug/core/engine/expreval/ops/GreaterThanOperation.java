package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

/**
 * A dual-operand numeric operation to perform a greater than operation.
 */
public class GreaterThanOperation extends PairBooleanOperation
{

	public GreaterThanOperation(IExpressionValue lhs, IExpressionValue rhs)
	{
		super(lhs, rhs);
	}

	@Override
	protected int doOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		return op1 > op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(short op1, short op2) throws ExpressionEvalException
	{
		return op1 > op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(int op1, int op2) throws ExpressionEvalException
	{
		return op1 > op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(long op1, long op2) throws ExpressionEvalException
	{
		return op1 > op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		return op1.compareTo(op2) > 0 ? 1 : 0;
	}

	/**
	 * Any comparison involving NaN yields 0.
	 */
	@Override
	protected int doOperation(float op1, float op2) throws ExpressionEvalException
	{
		return op1 > op2 ? 1 : 0;
	}

	@Override
	protected int doOperation(double op1, double op2) throws ExpressionEvalException
	{
		return op1 > op2 ? 1 : 0;
	}

	/**
	 * The operands go through unsigned() first, so byte -1 is read as 255 and ranks above 1.
	 */
	@Override
	protected int doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		return unsigned(op1) > unsigned(op2) ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(short op1, short op2) throws ExpressionEvalException
	{
		return unsigned(op1) > unsigned(op2) ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException
	{
		return unsigned(op1) > unsigned(op2) ? 1 : 0;
	}
	
	@Override
	protected int doUnsignedOperation(long op1, long op2) throws ExpressionEvalException
	{
		// If the sign bits of both operands are the same, then op1 > op2 works because a twos complement representation
		// of an unsigned value now wraps only after the unsigned maximum value.
		
		boolean condition = (op1 > op2) ^ (op1 < 0) ^ (op2 < 0);
		
		// For op1 = -1 (unsigned maximum) and op2 = 1, the signed test is false, op1 < 0 is true
		// and op2 < 0 is false, so the xor gives true.
		return condition ? 1 : 0;
	}

	@Override
	protected int doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		// If the sign bits of both operands are the same, then op1 > op2 works because a twos complement representation
		// of an unsigned value now wraps only after the unsigned maximum value.
		
		boolean condition = (op1.compareTo(op2) > 0) ^ (op1.compareTo(Integer128.ZERO) < 0) ^ (op2.compareTo(Integer128.ZERO) < 0);
		
		// The sign of each 128-bit value is found by comparing it with ZERO. The same example
		// holds at 128 bits.
		return condition ? 1 : 0;
	}
}
