/*
 * Implements the left shift for each integer width and encoding supplied by PairNumericOperation.
 * A shift count that reaches the operand width returns zero, and floating-point operands raise an
 * ExpressionEvalException.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

public class ShiftLeftOperation extends PairNumericOperation {
    /**
     * The 128-bit width limit as an Integer128, parsed from its decimal text, so the 128-bit
     * overloads can compare the shift count against it.
     */
    private static final Integer128 SHIFT128 = new Integer128("128", 10);

    /**
     * Creates the operation
     * @param resultType the type for the operation to used.
     * @param lhs first operand of the operation to be performed
     * @param rhs second operand of the operation to be performed
     */
    public ShiftLeftOperation(ITypeSymbol resultType, IExpressionValue lhs, IExpressionValue rhs) {
        super(resultType, lhs, rhs);
    }

    // Shifting by the operand width or more yields zero

    @Override
    protected byte doOperation(byte op1, byte op2) throws ExpressionEvalException {
        // The guard is needed because Java masks shift counts, so an int shifted by 33 behaves
        // like a shift by 1, whereas here a count of 8 or more gives 0. Below the limit the byte
        // is widened to int, shifted and truncated, so 0x40 shifted by 2 gives 0x100, which casts
        // to 0.
        return (op2 < 8) ? (byte)(op1 << op2) : 0;
    }

    @Override
    protected short doOperation(short op1, short op2) throws ExpressionEvalException {
        return (op2 < 16) ? (short)(op1 << op2) : 0;
    }

    @Override
    protected int doOperation(int op1, int op2) throws ExpressionEvalException {
        return (op2 < 32) ? (op1 << op2) : 0;
    }

    @Override
    protected long doOperation(long op1, long op2) throws ExpressionEvalException {
        return (op2 < 64) ? (op1 << (int)op2) : 0;
    }

    @SuppressWarnings("null")
    @Override
    protected Integer128 doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
        // op2 is narrowed to int only after the comparison has shown it is below 128.
        return (op2.compareTo(SHIFT128) < 0) ? op1.shiftLeft((int)op2.longValue()) : Integer128.ZERO;
    }

    @Override
    protected float doOperation(float op1, float op2) throws ExpressionEvalException {
        // Shifts are handled only for integer types, so float and double operands raise an error
        // that names the operator and the type.
        throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("<<", float.class.getSimpleName())); //$NON-NLS-1$
    }

    @Override
    protected double doOperation(double op1, double op2) throws ExpressionEvalException {
        throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format("<<", double.class.getSimpleName())); //$NON-NLS-1$
    }

    @Override
    protected byte doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException {
        // A left shift produces the same bits for signed and unsigned operands, so the unsigned
        // overloads repeat the signed ones.
        return (op2 < 8) ? (byte)(op1 << op2) : 0;
    }

    @Override
    protected short doUnsignedOperation(short op1, short op2) throws ExpressionEvalException {
        return (op2 < 16) ? (short)(op1 << op2) : 0;
    }

    @Override
    protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException {
        return (op2 < 32) ? (op1 << op2) : 0;
    }

    @Override
    protected long doUnsignedOperation(long op1, long op2) throws ExpressionEvalException {
        return (op2 < 64) ? (op1 << (int)op2) : 0;
    }

    @SuppressWarnings("null")
    @Override
    protected Integer128 doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
        return (op2.compareTo(SHIFT128) < 0) ? op1.shiftLeft((int)op2.longValue()) : Integer128.ZERO;
    }
}
