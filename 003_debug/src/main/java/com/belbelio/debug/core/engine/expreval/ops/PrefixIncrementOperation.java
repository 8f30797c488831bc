/*
 * Supplies the addition hooks for a prefix increment. Each overload receives the value read at one
 * width and encoding and returns it raised by the inherited incrementSize. apply only forwards to
 * the superclass, which does the read, the dispatch and the write-back.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * Run the contents of the prefix increment operation on a location
 *
 */
public class PrefixIncrementOperation extends AbstractPrefixIncrementDecrementOperation {

    /**
     * Creates the operation.
     *
     * @param lhs
     *            the location to increment.
     */
    public PrefixIncrementOperation(IExpressionValue lhs) {
        super(lhs);
    }

    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context)
            throws TargetException, DebugException {
        // Forwards unchanged to the inherited apply. Logic added here would also run for the
        // postfix increment, which reaches this method through super.apply after saving the old
        // value.
        return super.apply(factory, context);
    }

    @Override
    protected byte doOperation(byte op) throws ExpressionEvalException {
        // The cast wraps, so a signed byte of 127 incremented by 1 becomes -128.
        return (byte)(op + incrementSize);
    }

    @Override
    protected short doOperation(short op) throws ExpressionEvalException {
        return (short)(op + incrementSize);
    }

    @Override
    protected int doOperation(int op) throws ExpressionEvalException {
        return op + incrementSize;
    }

    @Override
    protected long doOperation(long op) throws ExpressionEvalException {
        return op + incrementSize;
    }

    @Override
    protected Integer128 doOperation(Integer128 op) throws ExpressionEvalException {
        return op.add(Integer128.valueOf(incrementSize));
    }

    @Override
    protected float doOperation(float op) throws ExpressionEvalException {
        return op + incrementSize;
    }

    @Override
    protected double doOperation(double op) throws ExpressionEvalException {
        return op + incrementSize;
    }

    @Override
    protected byte doUnsignedOperation(byte op) throws ExpressionEvalException {
        // The sum is formed as at least an int and the cast keeps only the low bits. If unsigned
        // yields 255 for the byte 0xFF, adding 1 gives 256, which the cast truncates to 0.
        return (byte)(unsigned(op) + incrementSize);
    }

    @Override
    protected short doUnsignedOperation(short op) throws ExpressionEvalException {
        return (short)(unsigned(op) + incrementSize);
    }

    @Override
    protected int doUnsignedOperation(int op) throws ExpressionEvalException {
        return (int)(unsigned(op) + incrementSize);
    }

    @Override
    protected long doUnsignedOperation(long op) throws ExpressionEvalException {
        // No widening is needed for 64 bits, since two's-complement addition gives the same bits
        // for signed and unsigned operands.
        return op + incrementSize;
    }

    @Override
    protected Integer128 doUnsignedOperation(Integer128 op) throws ExpressionEvalException {
        return op.add(Integer128.valueOf(incrementSize));
    }
}
