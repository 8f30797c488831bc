/*
 * Supplies the subtraction hooks for a prefix decrement. Each overload takes the value already
 * read at one width and encoding and returns it reduced by the inherited incrementSize. Reading
 * the location and writing the result back are left to the superclass.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

/**
 * Run the contents of the prefix decrement operation on a location
 *
 */
public class PrefixDecrementOperation extends AbstractPrefixIncrementDecrementOperation {
    /**
     * Creates the operation.
     * @param lhs the location to decrement.
     */
    public PrefixDecrementOperation(final IExpressionValue lhs) {
        super(lhs);
    }

    @Override
    protected byte doOperation(byte op) throws ExpressionEvalException {
        // The cast back to byte wraps around, so a signed byte of -128 decremented by 1 becomes
        // 127.
        return (byte)(op - incrementSize);
    }

    @Override
    protected short doOperation(short op) throws ExpressionEvalException {
        return (short)(op - incrementSize);
    }

    @Override
    protected int doOperation(int op) throws ExpressionEvalException {
        return op - incrementSize;
    }

    @Override
    protected long doOperation(long op) throws ExpressionEvalException {
        return op - incrementSize;
    }

    @Override
    protected Integer128 doOperation(Integer128 op) throws ExpressionEvalException {
        return op.subtract(Integer128.valueOf(incrementSize));
    }

    @Override
    protected float doOperation(float op) throws ExpressionEvalException {
        return op - incrementSize;
    }

    @Override
    protected double doOperation(double op) throws ExpressionEvalException {
        return op - incrementSize;
    }

    @Override
    protected byte doUnsignedOperation(byte op) throws ExpressionEvalException {
        // The difference is formed as at least an int, and the cast keeps only the low eight bits,
        // so a result of -1 is stored with all eight bits set and reads back as 255 when treated
        // as unsigned.
        return (byte)(unsigned(op) - incrementSize);
    }

    @Override
    protected short doUnsignedOperation(short op) throws ExpressionEvalException {
        return (short)(unsigned(op) - incrementSize);
    }

    @Override
    protected int doUnsignedOperation(int op) throws ExpressionEvalException {
        return (int)(unsigned(op) - incrementSize);
    }

    @Override
    protected long doUnsignedOperation(long op) throws ExpressionEvalException {
        // Plain subtraction is enough for 64-bit unsigned values, because two's-complement
        // subtraction yields the same bits whether the operand is treated as signed or unsigned.
        return op - incrementSize;
    }

    @Override
    protected Integer128 doUnsignedOperation(Integer128 op) throws ExpressionEvalException {
        return op.subtract(Integer128.valueOf(incrementSize));
    }
}
