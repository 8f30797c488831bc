/*
 * Implements every width hook of AssignmentOperation with one pattern: read both operands from
 * their locations at the width apply chose, using the signed or unsigned reader, then hand the two
 * primitives to a doOperation or doUnsignedOperation overload. The value the overload returns goes
 * back to apply, which converts it to bytes and writes it to the left operand. Subclasses supply
 * only the per-type combination, through the overloads declared at the end.
 */
package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Both operands are read before the overload runs, so the left operand's current value takes part
 * in the result.
 */
public abstract class ReadingAssignmentOperation extends AssignmentOperation
{

    public ReadingAssignmentOperation(IExpressionValue lhs, IExpressionValue rhs)
    {
        super(lhs, rhs);
    }

    @Override
    protected byte doByteOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        // The signed readers serve the SIGNED and SIGNED_CHAR cases, at the width that apply's
        // switch picked.
        byte op1 = getSignedByteFromLocation(lhs, execContext);
        byte op2 = getSignedByteFromLocation(rhs, execContext);
        return doOperation(execContext, op1, op2);
    }

    @Override
    protected short doShortOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        short op1 = getSignedShortFromLocation(lhs, execContext);
        short op2 = getSignedShortFromLocation(rhs, execContext);
        return doOperation(execContext, op1, op2);
    }

    @Override
    protected int doIntOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        int op1 = getSignedIntFromLocation(lhs, execContext);
        int op2 = getSignedIntFromLocation(rhs, execContext);
        return doOperation(execContext, op1, op2);
    }

    @Override
    protected long doLongLongOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        long op1 = getSignedLongFromLocation(lhs, execContext);
        long op2 = getSignedLongFromLocation(rhs, execContext);
        return doOperation(execContext, op1, op2);
    }

    @Override
    protected Integer128 doInteger128Op(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        Integer128 op1 = getInteger128FromLocation(lhs, execContext);
        Integer128 op2 = getInteger128FromLocation(rhs, execContext);
        return doOperation(execContext, op1, op2);
    }

    @Override
    protected byte doUnsignedByteOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        // The unsigned readers keep the same Java types as the signed path; e.g. a stored byte
        // 0xFF arrives as the Java byte -1, and the unsigned overload decides how to treat it.
        byte op1 = getUnsignedByteFromLocation(lhs, execContext);
        byte op2 = getUnsignedByteFromLocation(rhs, execContext);
        return doUnsignedOperation(execContext, op1, op2);
    }

    @Override
    protected short doUnsignedShortOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        short op1 = getUnsignedShortFromLocation(lhs, execContext);
        short op2 = getUnsignedShortFromLocation(rhs, execContext);
        return doUnsignedOperation(execContext, op1, op2);
    }

    @Override
    protected int doUnsignedIntOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        int op1 = getUnsignedIntFromLocation(lhs, execContext);
        int op2 = getUnsignedIntFromLocation(rhs, execContext);
        return doUnsignedOperation(execContext, op1, op2);
    }

    @Override
    protected long doUnsignedLongLongOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        long op1 = getUnsignedLongFromLocation(lhs, execContext);
        long op2 = getUnsignedLongFromLocation(rhs, execContext);
        return doUnsignedOperation(execContext, op1, op2);
    }

    @Override
    protected Integer128 doUnsignedInteger128Op(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        // Both 128-bit hooks use the same reader, so only the overload they call tells signed from
        // unsigned.
        Integer128 op1 = getInteger128FromLocation(lhs, execContext);
        Integer128 op2 = getInteger128FromLocation(rhs, execContext);
        return doUnsignedOperation(execContext, op1, op2);
    }

    @Override
    protected float doFloat16Op(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        // Half-precision operands are read as double and narrowed to float, then combined with the
        // float overload; apply packs the result back into 16 bits.
        float op1 = (float) lhs.readTypedAsDouble(execContext);
        float op2 = (float) rhs.readTypedAsDouble(execContext);

        return doOperation(execContext, op1, op2);
    }

    @Override
    protected float doFloatOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        float op1 = getFloatFromLocation(lhs, execContext);
        float op2 = getFloatFromLocation(rhs, execContext);
        return doOperation(execContext, op1, op2);
    }

    @Override
    protected double doDoubleOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException
    {
        // Double operands go straight to the double overload, with no narrowing.
        double op1 = getDoubleFromLocation(lhs, execContext);
        double op2 = getDoubleFromLocation(rhs, execContext);

        return doOperation(execContext, op1, op2);
    }

    /**
     * Signed and floating-point overloads, chosen by Java parameter type from the hook methods
     * above.
     */
    protected abstract byte doOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException;

    protected abstract short doOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException;

    protected abstract int doOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException;

    protected abstract long doOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException;

    protected abstract Integer128 doOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException;

    protected abstract float doOperation(IExecutionContext execContext, float op1, float op2) throws ExpressionEvalException;

    protected abstract double doOperation(IExecutionContext execContext, double op1, double op2) throws ExpressionEvalException;

    /**
     * Unsigned overloads get raw bit patterns in signed Java types; each returns the bits to store
     * at the same width.
     */
    protected abstract byte doUnsignedOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException;

    protected abstract short doUnsignedOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException;

    protected abstract int doUnsignedOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException;

    protected abstract long doUnsignedOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException;

    protected abstract Integer128 doUnsignedOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException;
}
