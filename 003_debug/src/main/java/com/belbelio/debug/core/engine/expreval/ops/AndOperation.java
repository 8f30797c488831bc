/*
 * Supplies bitwise AND for the overloads declared by PairNumericOperation. Byte, short, int, long
 * and Integer128 operands are combined bit by bit, in both signed and unsigned forms. Float and
 * double operands raise ExpressionEvalException instead.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * Implements the and operation.
 */
public class AndOperation extends PairNumericOperation
{
	/**
	 * Instantiates a new and operation.
	 *
	 * @param resultType the result type
	 * @param lhs the left hand side of the operation
	 * @param rhs the right hand side of the operation
	 */
	public AndOperation(ITypeSymbol resultType, IExpressionValue lhs, IExpressionValue rhs)  {
		super(resultType, lhs, rhs);
	}

	@Override
	protected byte doOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		// Java widens both bytes to int before the AND, and the cast drops only the high bits. For
		// example, (byte)0xF0 & (byte)0x3C becomes 0xFFFFFFF0 & 0x0000003C = 0x30, which is the
		// same as ANDing the raw bytes.
		return (byte) (op1 & op2);
	}

	@Override
	protected short doOperation(short op1, short op2) throws ExpressionEvalException
	{
		return (short) (op1 & op2);
	}

	@Override
	protected int doOperation(int op1, int op2) throws ExpressionEvalException
	{
		return op1 & op2;
	}

	@Override
	protected long doOperation(long op1, long op2) throws ExpressionEvalException
	{
		return op1 & op2;
	}

	@Override
	protected Integer128 doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		// The 128-bit AND is delegated to Integer128.and, with op1 as the receiver and op2 as the
		// argument.
		return op1.and(op2);
	}

	@Override
	protected float doOperation(float op1, float op2) throws ExpressionEvalException
	{
		// AND is not defined on floating-point values, so this throws a message naming the
		// operator and the type rather than returning a result.
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("&", "float")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected double doOperation(double op1, double op2) throws ExpressionEvalException
	{
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("&", "double")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected byte doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		// The unsigned overloads share the signed bodies because AND works on bits alone and never
		// depends on how the sign is read.
		return (byte) (op1 & op2);
	}

	@Override
	protected short doUnsignedOperation(short op1, short op2) throws ExpressionEvalException
	{
		return (short) (op1 & op2);
	}

	@Override
	protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException
	{
		return op1 & op2;
	}

	@Override
	protected long doUnsignedOperation(long op1, long op2) throws ExpressionEvalException
	{
		return op1 & op2;
	}

	@Override
	protected Integer128 doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		return op1.and(op2);
	}

}
