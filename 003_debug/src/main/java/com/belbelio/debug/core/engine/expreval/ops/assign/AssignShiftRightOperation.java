package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * 
 * Operator SHIFT RIGHT. Shift right by n bits (y). Signed arithmetic shift retains most significant bit.
 *
 */
public class AssignShiftRightOperation extends ReadingAssignmentOperation {
	
	/**
	 * Width of Integer128 in bits, the limit for a valid shift count.
	 */
	private static final Integer128 SHIFT128 = new Integer128("128",10); //$NON-NLS-1$

	public AssignShiftRightOperation(IExpressionValue lhs, IExpressionValue rhs) {
		super(lhs, rhs);
	}

	/**
	 * >> copies the sign bit down, so (byte)(-128 >> 3) is -16 and 64 >> 3 is 8. The guard stops
	 * Java from masking large counts, which would turn a shift by 32 into no shift.
	 */
	@Override
	protected byte doOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result has all bits set - in dwarf terms "undefined"
		return op2 < 8 ? (byte)(op1 >> op2) : -1;
	}

	@Override
	protected short doOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result has all bits set - in dwarf terms "undefined"
		return op2 < 16 ? (short)(op1 >> op2) : -1;
	}

	@Override
	protected int doOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result has all bits set - in dwarf terms "undefined"
		return op2 < 32 ? op1 >> op2 : -1;
	}

	@Override
	protected long doOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result has all bits set - in dwarf terms "undefined"
		return op2 < 64 ? op1 >> op2 : -1L;
	}

	/**
	 * The count is narrowed to int only after it is known to be below 128.
	 */
	@Override
	protected Integer128 doOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is the largest magnitude value.
		return op2.compareTo(SHIFT128) <  0 ? op1.shiftRight((int)op2.longValue()) : Integer128.MAX;
	}

	/**
	 * Shifts are not defined on floating types, so >>= on float or double always throws.
	 */
	@Override
	protected float doOperation(IExecutionContext execContext, float op1, float op2) throws ExpressionEvalException {
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format(">>=", "float")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected double doOperation(IExecutionContext execContext, double op1, double op2) throws ExpressionEvalException {
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format(">>=", "double")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The cast narrows the shifted value back to the operand's width.
	 */
	@Override
	protected byte doUnsignedOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 8 ? (byte)(unsigned(op1) >> unsigned(op2)) : 0;
	}

	@Override
	protected short doUnsignedOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 16 ? (short)(unsigned(op1) >> unsigned(op2)) : 0;
	}

	@Override
	protected int doUnsignedOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 32 ? (int)(unsigned(op1) >> unsigned(op2)) : 0;
	}

	/**
	 * >>> fills with zeros instead of copying the top bit. -1L >>> 60 is 15, where -1L >> 60 stays
	 * -1.
	 */
	@Override
	protected long doUnsignedOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2 < 64 ? op1 >>> op2 : 0L;
	}

	/**
	 * unsignedShiftRight keeps the top bit from being copied down.
	 */
	@Override
	protected Integer128 doUnsignedOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// if shifting by more than the width of the operand, the result is zero
		return op2.compareTo(SHIFT128) < 0 ? op1.unsignedShiftRight((int)op2.longValue()) : Integer128.ZERO;
	}
	
}
