/*
 * Evaluates binary minus: the integer and floating bodies subtract directly, and applyToAddress
 * moves an address back by adding the negated offset. getAndCheckTypeSymbols accepts a pointer on
 * the left only when the right side is a pointer, array or integer, and returns the left operand's
 * type. Any left operand that is not a pointer goes to the superclass check.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

public class SubtractionOperation extends PointerCapablePairNumericOperation {

  public SubtractionOperation(ITypeSymbol resultType,
      IExpressionValue lhs,
      IExpressionValue rhs) {
    super(resultType, lhs, rhs);
  }

  @Override
  protected byte doOperation(byte op1, byte op2) {
    // The int result is cast back to byte, so it wraps: (byte)(-128 - 1) is 127.
    return (byte) (op1 - op2);
  }

  @Override
  protected short doOperation(short op1, short op2) {
    return (short) (op1 - op2);
  }

  @Override
  protected int doOperation(int op1, int op2) {
    return op1 - op2;
  }

  @Override
  protected long doOperation(long op1, long op2) {
    return op1 - op2;
  }

  @Override
  protected Integer128 doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
    return op1.subtract(op2);
  }

  @Override
  protected double doOperation(double op1, double op2) {
    return op1 - op2;
  }

  @Override
  protected float doOperation(float op1, float op2) {
    return op1 - op2;
  }

  /**
   * Two's-complement subtraction gives the same bits for signed and unsigned operands, so these
   * bodies repeat the signed ones: 0 - 1 yields 0xFF, which reads as 255 unsigned.
   */
  @Override
  protected byte doUnsignedOperation(byte op1, byte op2) {
    return (byte) (op1 - op2);
  }

  @Override
  protected short doUnsignedOperation(short op1, short op2) {
    return (short) (op1 - op2);
  }

  @Override
  protected int doUnsignedOperation(int op1, int op2) {
    return op1 - op2;
  }

  @Override
  protected long doUnsignedOperation(long op1, long op2) {
    return op1 - op2;
  }

  @Override
  protected Integer128 doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
    return op1.subtract(op2);
  }

  @Override
  protected IAddress applyToAddress(IAddress address, final long pointerOffset) throws AddressFormatException {
    // Negating the offset lets addOffset serve for moving backwards: an offset of 8 becomes
    // addOffset(-8).
    return address.addOffset(-pointerOffset);
  }

  @Override
  protected ITypeSymbol getAndCheckTypeSymbols(IExpressionValue value1,
                                               IExpressionValue value2,
                                               ISymbolContext context) throws DebugException {
    ITypeSymbol type1 = value1.getTypeSymbol();

    ITypeSymbol unqualifiedType1 = type1.getUnqualifiedType();
    // Only unqualified types are tested, on both sides, so a qualified pointer still counts as a
    // pointer.
    if (isPointerType(unqualifiedType1)) {
      ITypeSymbol type2 = value2.getTypeSymbol().getUnqualifiedType();

      if (!isPointerType(type2)
          && !isArrayType(type2)
          && !isIntegerType(type2)) {

        throw new ExpressionEvalException(Messages.ARITHMETIC_TYPE_EXPECTED);
      }
      // The left type is returned with its qualifiers, whichever of pointer, array or integer the
      // right side is.
      return type1;
    }
    else {
      return super.getAndCheckTypeSymbols(value1, value2, context);
    }
  }
}
