/*
 * Evaluates the >> operator by giving one body per operand width for the signed and unsigned hooks
 * that PairNumericOperation declares. Each integer body first compares the shift count with the
 * operand width, because Java masks shift counts (an int shifted by 32 comes back unchanged) and
 * so would not give the results wanted there. Signed counts that are out of range return -1, or
 * Integer128.MAX at 128 bits, and unsigned ones return zero. Float and double operands raise
 * ExpressionEvalException.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

public class ShiftRightOperation extends PairNumericOperation {

  /**
   * Bound for 128-bit shift counts: compareTo against it sends counts of 128 or more to the fixed
   * results instead of to shiftRight.
   */
  private static final Integer128 SHIFT128 = new Integer128("128", 10);

  public ShiftRightOperation(ITypeSymbol resultType,
      IExpressionValue lhs,
      IExpressionValue rhs) {
    super(resultType, lhs, rhs);
  }

  // Signed shifts by the full operand width or more yield all bits set
  @Override
  protected byte doOperation(byte op1, byte op2) throws ExpressionEvalException {
    if (op2 < 8) {
      // Java promotes the byte to int before shifting, so the sign fills in from the left and the
      // cast keeps the low 8 bits: -16 >> 2 gives -4.
      return (byte)(op1 >> op2);
    }
    else{
      return -1;
    }
  }

  @Override
  protected short doOperation(short op1, short op2) throws ExpressionEvalException {
    if (op2 < 16) {
      return (short)(op1 >> op2);
    }
    else {
      return -1;
    }
  }

  @Override
  protected int doOperation(int op1, int op2) throws ExpressionEvalException {
    if (op2 < 32) {
      return op1 >> op2;
    }
    else {
      return -1;
    }
  }

  @Override
  protected long doOperation(long op1, long op2) throws ExpressionEvalException {
    if (op2 < 64) {
      return op1 >> (int) op2;
    }
    else {
      return -1;
    }
  }

  @Override
  protected Integer128 doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
    if (op2.compareTo(SHIFT128) < 0) {
      // The guard above keeps counts that reach here below 128, so narrowing longValue to int
      // leaves any count from 0 to 127 intact.
      return op1.shiftRight((int) op2.longValue());
    }
    else {
      return Integer128.MAX;
    }
  }

  @Override
  protected float doOperation(float op1, float op2) throws ExpressionEvalException {
    // Shifting has no meaning for floating-point values, so the operation fails instead of
    // producing a result.
    throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format(">>", "float"));  //$NON-NLS-1$
  }

  @Override
  protected double doOperation(double op1, double op2) throws ExpressionEvalException {
    throw new ExpressionEvalException(Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format(">>", "double"));  //$NON-NLS-1$
  }

  // Unsigned shifts by the full operand width or more yield zero
  @Override
  protected byte doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException {
    if (op2 < 8) {
      return (byte)(unsigned(op1) >> unsigned(op2));
    }
    else {
      return 0;
    }
  }

  @Override
  protected short doUnsignedOperation(short op1, short op2) throws ExpressionEvalException {
    if (op2 < 16) {
      return (short)(unsigned(op1) >> unsigned(op2));
    }
    else {
      return 0;
    }
  }

  @Override
  protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException {
    if (op2 < 32) {
      return (int)(unsigned(op1) >> unsigned(op2));
    }
    else {
      return 0;
    }
  }

  @Override
  protected long doUnsignedOperation(long op1, long op2) throws ExpressionEvalException {
    if (op2 < 64) {
      // Java's >>> fills with zeros whatever the sign: -16L >>> 4 gives 0x0FFFFFFFFFFFFFFF.
      return op1 >>> (int) op2;
    }
    else {
      return 0;
    }
  }

  @Override
  protected Integer128 doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
    if (op2.compareTo(SHIFT128) < 0) {
      return op1.unsignedShiftRight((int) op2.longValue());
    }
    else {
      return Integer128.ZERO;
    }
  }
}
