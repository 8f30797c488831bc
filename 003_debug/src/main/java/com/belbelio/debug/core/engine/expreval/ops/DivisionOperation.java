/*
 * Divides a left value by a right value for each numeric width the evaluator handles, with signed
 * and unsigned variants for the integer types. Every variant checks the divisor for zero first and
 * throws an ExpressionEvalException carrying the dividend, so no Java ArithmeticException escapes
 * and floating point division never yields an infinity. Integer results truncate toward zero and
 * are cast back to the operand width.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * A division operation combining a left and a right hand side operation.
 */
public class DivisionOperation extends PairNumericOperation
{
	public DivisionOperation(ITypeSymbol resultType, IExpressionValue lhs, IExpressionValue rhs)
	{
		super(resultType, lhs, rhs);
	}
	
	@Override
	protected byte doOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Byte.valueOf(op1)));
		}
		// Java promotes both bytes to int before dividing, so -128 / -1 gives 128, which the cast
		// narrows back to -128.
		return (byte) (op1 / op2);
	}
	
	@Override
	protected short doOperation(short op1, short op2) throws ExpressionEvalException
	{
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Short.valueOf(op1)));
		}
		return (short) (op1 / op2);
	}

	@Override
	protected int doOperation(int op1, int op2) throws ExpressionEvalException
	{
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Integer.valueOf(op1)));
		}
		return op1 / op2;
	}
	
	@Override
	protected long doOperation(long op1, long op2) throws ExpressionEvalException
	{
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Long.valueOf(op1)));
		}
		return op1 / op2;
	}

	@Override
	protected Integer128 doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		if (op2.equals(Integer128.ZERO))
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		}
		return op1.divide(op2);
	}

	@Override
	protected double doOperation(double op1, double op2) throws ExpressionEvalException
	{
		// The check is true for both 0.0 and -0.0, so either throws; a NaN divisor does not match,
		// and the division then returns NaN.
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Double.valueOf(op1)));
		}
		return op1 / op2;
	}

	@Override
	protected float doOperation(float op1, float op2) throws ExpressionEvalException
	{
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Float.valueOf(op1)));
		}
		return op1 / op2;
	}

	@Override
	protected byte doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException
	{
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Byte.valueOf(op1)));
		}

		// Both operands are widened to long through unsigned before dividing, so the quotient is
		// taken on the widened values and the cast keeps only its low 8 bits.
		long uop1 = unsigned(op1);
		long uop2 = unsigned(op2);

		return (byte)(uop1 / uop2);
	}

	@Override
	protected short doUnsignedOperation(short op1, short op2) throws ExpressionEvalException
	{
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Short.valueOf(op1)));
		}

		long uop1 = unsigned(op1);
		long uop2 = unsigned(op2);

		return (short)(uop1 / uop2);
	}

	@Override
	protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException
	{
		// Division is integer division.
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Integer.valueOf(op1)));
		}

		long uop1 = unsigned(op1);
		long uop2 = unsigned(op2);

		return (int)(uop1 / uop2);
	}
	
	@Override
	protected long doUnsignedOperation(long op1, long op2) throws ExpressionEvalException
	{
		if (op2 == 0)
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(Long.valueOf(op1)));
		}
		
		// Negative divisors break the usual shift trick, so that needs to be 
		// handled separately.
		
		// Mask of all bits if the divisor is negative
		long t = op2 >> 63;
		
		// When the divisor is negative, clear the dividend, 
		long op1a = op1 & ~t;
		
		// Shift the large dividend operation to avoid overflow, dividing, then shifting back
		// up again.
		long q = ((op1a >>> 1) / op2) << 1;
		
		// r is what is left after the estimate; halving the dividend makes q either the true
		// quotient or one below it, so a single correction step is enough.
		long r = op1 - (q * op2);
		
		// Add one to q when the remainder is still at least the divisor, compared as unsigned values.
		boolean e = (r >= op2) ^ (r < 0) ^ (op2 < 0);
		
		// For op1 = -1 (2^64 - 1 unsigned) and op2 = 10: (op1 >>> 1) / 10 is 922337203685477580,
		// so q is 1844674407370955160 and r is 15. Since 15 is at least 10, the result is
		// 1844674407370955161. For a negative divisor q is 0, so the result is 0 or 1.
		return q + (e ? 1L : 0L);
	}

	@Override
	protected Integer128 doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
	{
		if (op2.equals(Integer128.ZERO))
		{
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		}
		
		return op1.unsignedDivide(op2);
	}
}
