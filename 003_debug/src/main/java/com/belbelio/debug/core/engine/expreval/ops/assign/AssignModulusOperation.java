/*
 * Implements the %= compound assignment for the signed and unsigned integer types and for float
 * and double. Every override rejects a zero divisor first, throwing an ExpressionEvalException
 * whose message is formatted with the dividend. Because of that test, Java's integer
 * ArithmeticException and a floating NaN from a zero divisor are never reached. Signed remainders
 * take the sign of the dividend, following Java's operator. The unsigned 64-bit override uses the
 * same halved-dividend quotient estimate as the unsigned divide and corrects the remainder instead
 * of the quotient.
 */
package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Assignment Modulus Operator handler
 *
 */
public class AssignModulusOperation extends ReadingAssignmentOperation {

	/**
	 * Assignment Modulus Operation Constructor
	 * @param lhs Expression value LHS operand
	 * @param rhs Expression value RHS operand
	 */
	public AssignModulusOperation(IExpressionValue lhs, IExpressionValue rhs) {
		super(lhs, rhs);
	}

	@SuppressWarnings("unused")
	@Override
	protected byte doOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// Tested first, because byte % 0 would otherwise raise ArithmeticException from the JVM.
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// The remainder follows the dividend's sign: -7 % 3 = -1 and 7 % -3 = 1. -128 % -1 is
			// 0, so this case has no overflow.
			return (byte)(op1 % op2);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected short doOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return (short)(op1 % op2);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected int doOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// Integer.MIN_VALUE % -1 is 0 in Java and raises no exception.
			return (op1 % op2);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected long doOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		if (op2 == 0L) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return (op1 % op2);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected float doOperation(IExecutionContext execContext, float op1, float op2) throws ExpressionEvalException {
		// -0.0f also matches the zero test. Java's floating % keeps the dividend's sign rather
		// than rounding like the IEEE remainder: 5.5f % 2f = 1.5f and -5.5f % 2f = -1.5f.
		if (op2 == 0.0f) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return op1 % op2;
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected double doOperation(IExecutionContext execContext, double op1, double op2) throws ExpressionEvalException {
		if (op2 == 0.0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return (op1 % op2);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// Zero is detected by comparing against Integer128.ZERO with compareTo.
		if (op2.compareTo(Integer128.ZERO) == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return op1.modulus(op2);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected byte doUnsignedOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// Both operands pass through unsigned() before the remainder, and the cast narrows the
			// result back to byte.
			return (byte)(unsigned(op1) % unsigned(op2));
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected short doUnsignedOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return (short)(unsigned(op1) % unsigned(op2));
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected int doUnsignedOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		if (op2 == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			return (int)(unsigned(op1) % unsigned(op2));
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected long doUnsignedOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		if (op2 == 0L) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// Unsigned 64-bit remainder with signed arithmetic: divide the halved
			// dividend, then correct the remainder by at most one divisor
			long t = op2 >> 63;
			// Same quotient estimate as the unsigned divide: when the divisor's top bit is set,
			// the dividend is masked so q starts at 0.
			long op1a = op1 & ~t;
			long q = ((op1a >>> 1) / op2) << 1;
			// r is the remainder for the estimate q, read as unsigned. It is either already below
			// op2 or less than twice op2.
			long r = op1 - q * op2;
			long b = (r < 0L) ? 1L : 0L;
			long c = (op2 < 0L) ? 1L : 0L;
			long d = (r >= op2) ? 1L : 0L;
			// e is op2 exactly when unsigned r >= op2, so a single subtraction finishes the job.
			// Example: op1 = -1 (2^64 - 1) and op2 = 10 give r = 15, e = 10 and a result of 5.
			// With op1 = -1 and op2 = -1, q = 0 and r = -1, so all three flags are set, e = -1 and
			// the result is 0.
			long e = ((b ^ c ^ d) != 0L) ? op2 : 0L;
			return (r - e);
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doUnsignedOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		if (op2.compareTo(Integer128.ZERO) == 0) {
			throw new ExpressionEvalException(Messages.DIVIDE_BY_ZERO.format(op1));
		} else {
			// Delegates to Integer128.unsignedMod once the zero test passes.
			return op1.unsignedMod(op2);
		}
	}
}
