/*
 * Implements plain assignment for each operand type it overrides: every override ignores the
 * current left-hand value and returns the right-hand value read at the matching type. Integer
 * widths, float and double use the inherited get...FromLocation helpers, while half precision is
 * read as a double and narrowed.
 */
package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Operator ASSIGNMENT
 */
public class AssignOperation extends AssignmentOperation {

	public AssignOperation(IExpressionValue lhs, IExpressionValue rhs) {
		super(lhs, rhs);
	}

	@Override
	protected byte doByteOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		// No override here reads the lhs argument; the result depends only on rhs, read as a
		// signed 8-bit value.
		return getSignedByteFromLocation(rhs, execContext);
	}

	@Override
	protected short doShortOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		return getSignedShortFromLocation(rhs, execContext);
	}

	@Override
	protected int doIntOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		return getSignedIntFromLocation(rhs, execContext);
	}

	@Override
	protected long doLongLongOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		return getSignedLongFromLocation(rhs, execContext);
	}

	@Override
	protected Integer128 doInteger128Op(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		return getInteger128FromLocation(rhs, execContext);
	}

	@Override
	protected byte doUnsignedByteOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		// Java has no unsigned byte, so the unsigned 8-bit value travels in a signed byte with the
		// same bits: a pattern read as 200 unsigned is -56 as a Java byte.
		return getUnsignedByteFromLocation(rhs, execContext);
	}

	@Override
	protected short doUnsignedShortOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		return getUnsignedShortFromLocation(rhs, execContext);
	}

	@Override
	protected int doUnsignedIntOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		return getUnsignedIntFromLocation(rhs, execContext);
	}

	@Override
	protected long doUnsignedLongLongOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		return getUnsignedLongFromLocation(rhs, execContext);
	}

	@Override
	protected Integer128 doUnsignedInteger128Op(IExecutionContext execContext, IExpressionValue lhs,
			IExpressionValue rhs) throws DebugException {
		// The signed and unsigned 128-bit overrides call the same helper, so both read the rhs the
		// same way.
		return getInteger128FromLocation(rhs, execContext);
	}

	@Override
	protected float doFloat16Op(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		// Every half-precision value is exactly representable as a float, so narrowing a double
		// that holds one keeps it unchanged; unlike the other overrides, this one reads the typed
		// value directly instead of through a get...FromLocation helper.
		return (float) rhs.readTypedAsDouble(execContext); // convert half-precision float (float16) directly to single
															// precision float (float32)
	}

	@Override
	protected float doFloatOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		return getFloatFromLocation(rhs, execContext);
	}

	@Override
	protected double doDoubleOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs)
			throws DebugException {
		return getDoubleFromLocation(rhs, execContext);
	}
}
