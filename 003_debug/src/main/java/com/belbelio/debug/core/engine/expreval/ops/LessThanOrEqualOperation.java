/*
 * Implements less-than-or-equal for each operand width and signedness, returning 1 when the left
 * operand is not greater and 0 otherwise. Signed overloads compare the Java values directly.
 * Unsigned byte, short and int overloads go through the inherited unsigned helper. Unsigned long
 * and 128-bit values correct the signed result with the operands' sign bits.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

public class LessThanOrEqualOperation extends PairBooleanOperation {

    public LessThanOrEqualOperation(IExpressionValue lhs, IExpressionValue rhs) {
        super(lhs, rhs);
    }

    /* Signed operations */
    @Override
    protected int doOperation(byte op1, byte op2) throws ExpressionEvalException {
        return (op1 <= op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(short op1, short op2) throws ExpressionEvalException {
        return (op1 <= op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(int op1, int op2) throws ExpressionEvalException {
        return (op1 <= op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(long op1, long op2) throws ExpressionEvalException {
        return (op1 <= op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(float op1, float op2) throws ExpressionEvalException {
        // Any comparison with NaN is false, so NaN <= NaN yields 0.
        return (op1 <= op2 ? 1 : 0);
    }

    @Override
    protected int doOperation(double op1, double op2) throws ExpressionEvalException {
        return (op1 <= op2 ? 1 : 0);
    }

    /* Unsigned operations */
    @Override
    protected int doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException {
        return (unsigned(op1) <= unsigned(op2) ? 1 : 0);
    }

    @Override
    protected int doUnsignedOperation(short op1, short op2) throws ExpressionEvalException {
        return (unsigned(op1) <= unsigned(op2) ? 1 : 0);
    }

    @Override
    protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException {
        return (unsigned(op1) <= unsigned(op2) ? 1 : 0);
    }

    @Override
    protected int doUnsignedOperation(long op1, long op2) throws ExpressionEvalException {
        // Uses the same XOR correction as the strict comparison. op1 = -1 and op2 = -1 give 1 ^ 1
        // ^ 1 = 1, since they are equal. op1 = 1 and op2 = -1 give 0 ^ 0 ^ 1 = 1, because -1 read
        // unsigned is the largest value.
        return (((op1 <= op2 ? 1 : 0) ^ (op1 < 0 ? 1 : 0) ^ (op2 < 0 ? 1 : 0)) != 0 ? 1 : 0);
    }

    /* Signed Integer128 operations */
    @Override
    protected int doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
        return (op1.compareTo(op2) <= 0 ? 1 : 0);
    }

    /* Unsigned Integer128 operations */
    @Override
    protected int doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
        // The 128-bit version of the sign-flip rule, where each operand's sign is found by
        // comparing it against Integer128.ZERO.
        return (((op1.compareTo(op2) <= 0 ? 1 : 0) ^ (op1.compareTo(Integer128.ZERO) < 0 ? 1 : 0) ^ (op2.compareTo(Integer128.ZERO) < 0 ? 1 : 0)) != 0 ? 1 : 0);
    }
}
