/*
 * Implements less-than for each operand width and signedness, returning 1 when the left operand is
 * smaller and 0 otherwise. Signed overloads compare the Java values directly. Unsigned byte, short
 * and int overloads compare through the inherited unsigned helper. Unsigned long and 128-bit
 * values use a sign-bit XOR correction, because no wider primitive holds them.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

public class LessThanOperation extends PairBooleanOperation {

    public LessThanOperation(IExpressionValue lhs, IExpressionValue rhs) {
        super(lhs, rhs);
    }

    /* Signed operations */
    @Override
    protected int doOperation(byte op1, byte op2) throws ExpressionEvalException {
        return (op1 < op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(short op1, short op2) throws ExpressionEvalException {
        return (op1 < op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(int op1, int op2) throws ExpressionEvalException {
        return (op1 < op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(long op1, long op2) throws ExpressionEvalException {
        return (op1 < op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(float op1, float op2) throws ExpressionEvalException {
        // Any comparison with NaN is false, so a NaN operand yields 0.
        return (op1 < op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(double op1, double op2) throws ExpressionEvalException {
        return (op1 < op2 ? 1 : 0);
    }

    /* Unsigned operations */
    @Override
    protected int doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException {
        return (unsigned(op1) < unsigned(op2) ? 1 : 0);
    }

    @Override
    protected int doUnsignedOperation(short op1, short op2) throws ExpressionEvalException {
        return (unsigned(op1) < unsigned(op2) ? 1 : 0);
    }

    @Override
    protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException {
        return (unsigned(op1) < unsigned(op2) ? 1 : 0);
    }

    @Override
    protected int doUnsignedOperation(long op1, long op2) throws ExpressionEvalException {
        // Signed order equals unsigned order when both signs match, and each negative operand
        // flips the result. For example, op1 = -1 (all bits set, the largest unsigned value) and
        // op2 = 1 give 1 ^ 1 ^ 0 = 0, so op1 is not less.
        return (((op1 < op2 ? 1 : 0) ^ (op1 < 0 ? 1 : 0) ^ (op2 < 0 ? 1 : 0)) != 0 ? 1 : 0);
    }

    /* Signed Integer128 operations */
    @Override
    protected int doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
        return (op1.compareTo(op2) < 0 ? 1 : 0);
    }

    /* Unsigned Integer128 operations */
    @Override
    protected int doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
        // Applies the same sign-flip rule as the long case to 128-bit values, finding each sign by
        // comparing against Integer128.ZERO.
        return (((op1.compareTo(op2) < 0 ? 1 : 0) ^ (op1.compareTo(Integer128.ZERO) < 0 ? 1 : 0) ^ (op2.compareTo(Integer128.ZERO) < 0 ? 1 : 0)) != 0 ? 1 : 0);
    }

}
