/*
 * Implements the *= compound assignment for byte, short, int, long, Integer128, float and double,
 * plus unsigned variants of the integer types. Each override returns the product of its two
 * operands in the same type, with no checks and no use of the execution context. Integer products
 * wrap silently, and narrow types are truncated by their casts. The low bits of a two's-complement
 * product do not depend on signedness, so the unsigned overrides repeat the signed bodies.
 */
package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Assignment Multiplication Operator handler
 *
 */
public class AssignMultiplyOperation extends ReadingAssignmentOperation {

	/**
	 * Assignment Multiply Operation Constructor
	 * @param lhs Expression value LHS operand
	 * @param rhs Expression value RHS operand
	 */
	public AssignMultiplyOperation(IExpressionValue lhs, IExpressionValue rhs) {
		super(lhs, rhs);
	}

	@SuppressWarnings("unused")
	@Override
	protected byte doOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// The int product of two bytes cannot overflow, so only the cast truncates: (byte)(16 *
		// 16) = 256 becomes 0.
		return (byte)(op1 * op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected short doOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		return (short)(op1 * op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected int doOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		// Wraps modulo 2^32 without an exception: 65536 * 65536 gives 0.
		return op1 * op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected long doOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		return op1 * op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// Delegates to Integer128.multiply for the 128-bit case.
		return op1.multiply(op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected float doOperation(IExecutionContext execContext, float op1, float op2) throws ExpressionEvalException {
		// Float products overflow to Infinity instead of wrapping, and no exception is raised.
		return op1 * op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected double doOperation(IExecutionContext execContext, double op1, double op2) throws ExpressionEvalException {
		return op1 * op2;
	}
	@SuppressWarnings("unused")
	@Override
	protected byte doUnsignedOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// The signed expression is reused because the low byte of the product is the same either
		// way. -1 * -1 = 1 matches 255 * 255 = 65025, which is 1 modulo 256.
		return (byte)(op1 * op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected short doUnsignedOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		return (short)(op1 * op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected int doUnsignedOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		return op1 * op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected long doUnsignedOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		return op1 * op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doUnsignedOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// Same reuse as the narrower unsigned cases, applied to Integer128.multiply.
		return op1.multiply(op2);
	}
}
