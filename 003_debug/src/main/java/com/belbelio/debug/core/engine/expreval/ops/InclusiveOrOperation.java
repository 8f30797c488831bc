/*
 * Computes the bitwise inclusive-or of two values for each integer width, with 128-bit values
 * going through Integer128.or. The float and double variants throw an ExpressionEvalException
 * naming the operator and the type instead of computing anything. Signed and unsigned variants
 * return the same result because or works on bits alone.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * An bitwise inclusive-or operation combining a left and a right hand side operation.
 */
public class InclusiveOrOperation extends PairNumericOperation
{
	public InclusiveOrOperation(ITypeSymbol resultType, IExpressionValue lhs, IExpressionValue rhs)
	{
		super(resultType, lhs, rhs);
	}
	
	@Override
	protected byte doOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		// Java promotes both bytes to int with sign extension, so a negative operand sets the
		// upper bits, and the cast back discards them; for example (byte)0x80 | (byte)0x01 gives
		// 0xFFFFFF81, which narrows to -127.
		return (byte) (op1 | op2);
	}
	
	@Override
	protected short doOperation(short op1, short op2) throws ExpressionEvalException
	{
		return (short) (op1 | op2);
	}

	@Override
	protected int doOperation(int op1, int op2) throws ExpressionEvalException
	{
		return op1 | op2;
	}
	
	@Override
	protected long doOperation(long op1, long op2) throws ExpressionEvalException
	{
		return op1 | op2;
	}

	@Override
	protected Integer128 doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		return op1.or(op2);
	}

	@Override
	protected float doOperation(float op1, float op2) throws ExpressionEvalException
	{
		// Bitwise or is not evaluated for floating point operands, so evaluation fails with a
		// message naming the operator and the type.
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("|", "float")); //$NON-NLS-1$//$NON-NLS-2$
	}

	@Override
	protected double doOperation(double op1, double op2) throws ExpressionEvalException
	{
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("|", "double")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	protected byte doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		// Or depends only on bits, so the unsigned variants return the same bit pattern as the
		// signed ones.
		return (byte) (op1 | op2);
	}
	
	@Override
	protected short doUnsignedOperation(short op1, short op2) throws ExpressionEvalException
	{
		return (short) (op1 | op2);
	}

	@Override
	protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException
	{
		return op1 | op2;
	}
	
	@Override
	protected long doUnsignedOperation(long op1, long op2) throws ExpressionEvalException
	{
		return op1 | op2;
	}
	
	@Override
	protected Integer128 doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		return op1.or(op2);
	}
}
