/*
 * Negates a single operand for each signed, unsigned, floating and 128-bit width, and for
 * addresses. Integer results wrap in two's complement. The unsigned overloads reuse the signed
 * operation because negation produces the same bits either way.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

public class MinusOperation extends UnaryNumericOperation {
    public MinusOperation(IExpressionValue lhs) {
        super(lhs);
    }

    /* Signed operations */
    @Override
    protected byte doOperation(byte op) throws ExpressionEvalException {
        // Casting back narrows the int result, so -(-128) wraps to -128.
        return (byte) -op;
    }

    @Override
    protected short doOperation(short op) throws ExpressionEvalException {
        return (short) -op;
    }

    @Override
    protected int doOperation(int op) throws ExpressionEvalException {
        return -op;
    }

    @Override
    protected long doOperation(long op) throws ExpressionEvalException {
        return -op;
    }

    /* Signed Integer128 operations */
    @Override
    protected Integer128 doOperation(Integer128 op) throws ExpressionEvalException {
        return op.minus();
    }

    @Override
    protected float doOperation(float op) throws ExpressionEvalException {
        // Flips only the sign, so 0.0f gives -0.0f.
        return -op;
    }

    @Override
    protected double doOperation(double op) throws ExpressionEvalException {
        return -op;
    }

    /* Unsigned operations */
    @Override
    protected byte doUnsignedOperation(byte op) throws ExpressionEvalException {
        // Produces the same bits as signed negation, so unsigned 1 (0x01) becomes 0xFF, i.e. 255.
        return (byte) -op;
    }

    @Override
    protected short doUnsignedOperation(short op) throws ExpressionEvalException {
        return (short) -op;
    }

    @Override
    protected int doUnsignedOperation(int op) throws ExpressionEvalException {
        return -op;
    }

    @Override
    protected long doUnsignedOperation(long op) throws ExpressionEvalException {
        return -op;
    }

    /* Unsigned Integer128 operations */
    @Override
    protected Integer128 doUnsignedOperation(Integer128 op) throws ExpressionEvalException {
        return op.minus();
    }

    /* Address operations */
    @Override
    protected IAddress doOperation(IAddress address) throws DebugException {
        // An address is negated as zero minus its value within the same address space, so address
        // 0x10 becomes the zero address offset by -16.
        IAddress zero = address.getAddressSpace().getZeroAddress();
        return zero.addOffset(-address.getAddress());
    }
}
