package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * 
 * Operator SHIFT LEFT AND ASSIGNMENT. Shift left by n bits (y)
 *
 */
public class AssignShiftLeftOperation extends ReadingAssignmentOperation {

	/**
	 * Width of Integer128 in bits. Counts at or above it give zero.
	 */
	private static final Integer128 SHIFT128 = new Integer128("128",10); //$NON-NLS-1$

	public AssignShiftLeftOperation(IExpressionValue lhs, IExpressionValue rhs) {
		super(lhs, rhs);
	}

	/**
	 * Java shifts a byte as an int and uses only the low five bits of the count, so 1 << 32 would
	 * come out as 1. The guard gives 0 instead. Below the width, the cast keeps the low 8 bits:
	 * (byte)(1 << 7) is -128.
	 */
	@Override
	protected byte doOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 8 ? (byte)(op1 << op2) : 0;
	}

	@Override
	protected short doOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 16 ? (short)(op1 << op2) : 0;
	}

	@Override
	protected int doOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 32 ? op1 << op2 : 0;
	}

	/**
	 * For long, Java uses the low six bits of the count, so without the guard 1L << 64 would be
	 * 1L.
	 */
	@Override
	protected long doOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 64 ? op1 << op2 : 0L ;
	}

	/**
	 * The count is narrowed to int only after it is known to be below 128.
	 */
	@Override
	protected Integer128 doOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2.compareTo(SHIFT128) <  0 ? op1.shiftLeft((int)op2.longValue()) : Integer128.ZERO;
	}

	/**
	 * Shifts are not defined on floating types, so <<= on float or double always throws.
	 */
	@Override
	protected float doOperation(IExecutionContext execContext, float op1, float op2) throws ExpressionEvalException {
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("<<=", "float")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected double doOperation(IExecutionContext execContext, double op1, double op2) throws ExpressionEvalException {
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("<<=", "double")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A left shift gives the same bits whether the operand is signed or unsigned, so these repeat
	 * the signed versions.
	 */
	@Override
	protected byte doUnsignedOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 8 ? (byte)(op1 << op2) : 0;
	}

	@Override
	protected short doUnsignedOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 16 ? (short)(op1 << op2) : 0;
	}

	@Override
	protected int doUnsignedOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 32 ? op1 << op2 : 0;
	}

	@Override
	protected long doUnsignedOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 64 ? op1 << op2 : 0L ;
	}

	@Override
	protected Integer128 doUnsignedOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2.compareTo(SHIFT128) < 0 ? op1.shiftLeft((int)op2.longValue()) : Integer128.ZERO;
	}

}
