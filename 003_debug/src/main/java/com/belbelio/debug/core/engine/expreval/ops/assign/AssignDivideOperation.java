/*
 * Implements the /= compound assignment for the signed and unsigned integer types and for float
 * and double. Every override first tests the divisor against zero and throws an
 * ExpressionEvalException whose message is formatted with the dividend. Because of that test, a
 * zero divisor never reaches Java's integer ArithmeticException or a floating result. Signed
 * integer division truncates toward zero, as Java's operator does. The unsigned variants pass
 * narrow operands through unsigned(), and the 64-bit case builds an unsigned quotient from signed
 * long arithmetic alone.
 */
package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Assignment Divide Operator handler 
 *
 */
public class AssignDivideOperation extends ReadingAssignmentOperation {

	/**
	 * Assignment Divide Operation Constructor
	 * @param lhs Expression value LHS operand
	 * @param rhs Expression value RHS operand
	 */
	public AssignDivideOperation(IExpressionValue lhs, IExpressionValue rhs) {
		super(lhs, rhs);
	}

	@SuppressWarnings("unused")
	@Override
	protected byte doOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// Tested before dividing, because byte / 0 would otherwise raise ArithmeticException from
		// the JVM.
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// Truncates toward zero: -7 / 2 gives -3. The one overflow, -128 / -1 = 128, is
			// narrowed back to -128 by the cast.
			return (byte)(op1 / op2);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected short doOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return (short)(op1 / op2);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected int doOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// Integer.MIN_VALUE / -1 does not throw in Java; it yields Integer.MIN_VALUE.
			return op1 / op2;
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected long doOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		if (op2 == 0L) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return op1 / op2;
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected float doOperation(IExecutionContext execContext, float op1, float op2) throws ExpressionEvalException {
		// -0.0f compares equal to 0.0f, so a negative-zero divisor also throws. A NaN divisor is
		// not equal to zero and produces NaN.
		if (op2 == 0.0f) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return op1 / op2;
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected double doOperation(IExecutionContext execContext, double op1, double op2) throws ExpressionEvalException {
		if (op2 == 0.0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return op1 / op2;
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// Zero is detected by comparing against Integer128.ZERO with compareTo.
		if (op2.compareTo(Integer128.ZERO) == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return op1.divide(op2);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected byte doUnsignedOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// Both operands pass through unsigned() before dividing, and the cast narrows the
			// quotient back to byte.
			return (byte)(unsigned(op1) / unsigned(op2));
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected short doUnsignedOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return (short)(unsigned(op1) / unsigned(op2));
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected int doUnsignedOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return (int)(unsigned(op1) / unsigned(op2));
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected long doUnsignedOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		if (op2 == 0L) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// Unsigned 64-bit division with signed arithmetic: divide the halved
			// dividend, then correct the quotient by at most one
			long t = op2 >> 63;
			// t is -1 when op2 has its top bit set and 0 otherwise. Masking the dividend to zero
			// in that case starts the estimate at q = 0, because a divisor of at least 2^63 can
			// only give a quotient of 0 or 1.
			long op1a = op1 & ~t;
			// The unsigned shift makes the dividend non-negative, so signed division is exact.
			// Doubling that quotient gives an estimate that is either correct or one too small.
			long q = ((op1a >>> 1) / op2) << 1;
			// r is the remainder for the estimate q, read as an unsigned 64-bit value; it may be
			// negative as a long.
			long r = op1 - q * op2;
			long b = (r < 0L) ? 1L : 0L;
			long c = (op2 < 0L) ? 1L : 0L;
			long d = (r >= op2) ? 1L : 0L;
			// The XOR of the three signed flags equals the unsigned test r >= op2: it is b ^ d
			// when op2 is positive and its inverse when op2 is negative. Example: op1 = -1 (2^64 -
			// 1) and op2 = 10 give q = 1844674407370955160 and r = 15. Then d = 1 and e = 1, so
			// the result is 1844674407370955161.
			long e = ((b ^ c ^ d) != 0L) ? 1L : 0L;
			return (q + e);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doUnsignedOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		if (op2.compareTo(Integer128.ZERO) == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// Delegates to Integer128.unsignedDivide once the zero test passes.
			return op1.unsignedDivide(op2);
		}
	}
}
