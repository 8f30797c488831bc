/*
 * Implements the += compound assignment for each operand type covered by the
 * ReadingAssignmentOperation overrides: byte, short, int, long, Integer128, float and double, plus
 * unsigned variants of the five integer types. Each override takes two operands of one type and
 * returns their sum in that same type, and never reads the execution context. Integer sums wrap
 * silently on overflow. Two's-complement addition gives the same bits whether the operands are
 * read as signed or unsigned, so each unsigned override repeats its signed body.
 */
package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Assignment addition operation handler
 *
 */
public class AssignAddOperation extends ReadingAssignmentOperation {

	/**
	 * Assignment Addition Operation Constructor
	 * @param lhs Expression value LHS operand
	 * @param rhs Expression value RHS operand
	 */
	public AssignAddOperation(IExpressionValue lhs, IExpressionValue rhs) {
		super(lhs, rhs);
	}

	@SuppressWarnings("unused")
	@Override
	protected byte doOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// Java promotes both bytes to int, so the sum is exact before the cast narrows it: 100 +
		// 100 = 200 becomes -56.
		return (byte)(op1 + op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected short doOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		// Same narrowing as the byte case: 30000 + 30000 = 60000 is cast to -5536.
		return (short)(op1 + op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected int doOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		// int addition wraps with no exception: Integer.MAX_VALUE + 1 yields Integer.MIN_VALUE.
		return op1 + op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected long doOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		return op1 + op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		// Delegates to Integer128.add for the 128-bit case.
		return op1.add(op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected float doOperation(IExecutionContext execContext, float op1, float op2) throws ExpressionEvalException {
		return op1 + op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected double doOperation(IExecutionContext execContext, double op1, double op2) throws ExpressionEvalException {
		return op1 + op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected byte doUnsignedOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
		// The signed expression is reused because the low eight bits agree. Unsigned 200 is held
		// as -56, and -56 + 100 = 44 matches 200 + 100 = 300 modulo 256.
		return (byte)(op1 + op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected short doUnsignedOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		return (short)(op1 + op2);
	}

	@SuppressWarnings("unused")
	@Override
	protected int doUnsignedOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		return op1 + op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected long doUnsignedOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		return op1 + op2;
	}

	@SuppressWarnings("unused")
	@Override
	protected Integer128 doUnsignedOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		return op1.add(op2);
	}
}
