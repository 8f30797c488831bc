/*
 * Implements the bitwise &= compound assignment over the signed and unsigned integer operand
 * types, and rejects it for floating point. Each integer override ANDs its two operands and
 * returns a value of the same type. Byte and short operands are promoted to int with sign
 * extension and then narrowed back by the cast, which keeps the same low bits a direct narrow AND
 * would give. The float and double overrides always throw an ExpressionEvalException naming the
 * operator and the type, so &= on such values fails instead of producing a result. The execution
 * context is never read.
 */
package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Assignment And Operation handler
 *
 */
public class AssignAndOperation extends ReadingAssignmentOperation {

	/**
	 * And Operation Constructor
	 * @param lhs Expression value LHS operand
	 * @param rhs Expression value RHS operand
	 */
	public AssignAndOperation(IExpressionValue lhs, IExpressionValue rhs) {
		super(lhs, rhs);
	}

	@SuppressWarnings("unused")
	@Override
	protected byte doOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// Example: (byte)(-1 & 12) = 12 and -128 & 127 = 0. Sign extension before the AND cannot
		// change the bits the cast keeps.
		return (byte)(op1 & op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected short doOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		return (short)(op1 & op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected int doOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		return op1 & op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected long doOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		return op1 & op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// Delegates to Integer128.and for the 128-bit case.
		return op1.and(op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected float doOperation(IExecutionContext execContext, float op1, float op2) throws ExpressionEvalException {
		// No bitwise meaning exists for floating values, so this always fails. The message is
		// built from the operator token and the type name passed to format.
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("&=", "float")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@SuppressWarnings("unused")
	@Override
	protected double doOperation(IExecutionContext execContext, double op1, double op2) throws ExpressionEvalException {
		throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("&=", "double")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@SuppressWarnings("unused")
	@Override
	protected byte doUnsignedOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// Bitwise AND does not depend on signedness, so every unsigned override returns exactly
		// what its signed counterpart does.
		return (byte)(op1 & op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected short doUnsignedOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		return (short)(op1 & op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected int doUnsignedOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		return op1 & op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected long doUnsignedOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		return op1 & op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doUnsignedOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		return op1.and(op2);
	}
}
