/*
 * Applies the bitwise complement (~) to a single operand for each integer width, signed or
 * unsigned, and to an address. Signed and unsigned overrides match because complementing flips the
 * same bits either way. Float and double are refused with OPERATOR_UNSUPPORTED_WITH_TYPE, and the
 * 128-bit cases hand off to Integer128.negate.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

public class NegateOperation extends UnaryNumericOperation
{
  public NegateOperation(IExpressionValue op)
  {
    super(op);
  }

  @Override
  protected byte doOperation(byte op) throws ExpressionEvalException
  {
    // The byte is widened to int, complemented, and narrowed, so 5 becomes -6 (every bit flipped).
    return (byte) ~op;
  }

  @Override
  protected short doOperation(short op) throws ExpressionEvalException
  {
    return (short) ~op;
  }

  @Override
  protected int doOperation(int op) throws ExpressionEvalException
  {
    return ~op;
  }

  @Override
  protected long doOperation(long op) throws ExpressionEvalException
  {
    return ~op;
  }

  @Override
  protected Integer128 doOperation(Integer128 op) throws ExpressionEvalException
  {
    return op.negate();
  }

  @Override
  protected float doOperation(float op) throws ExpressionEvalException
  {
    // No bitwise complement exists for floating point, so this always throws, naming the "~"
    // operator and the type.
    throw new ExpressionEvalException(
        Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format(
            "~", "float"));
  }

  @Override
  protected double doOperation(double op) throws ExpressionEvalException
  {
    throw new ExpressionEvalException(
        Messages.OPERATOR_UNSUPPORTED_WITH_TYPE.format(
            "~", "double"));
  }

  @Override
  protected byte doUnsignedOperation(byte op) throws ExpressionEvalException
  {
    return (byte) (~op);
  }

  @Override
  protected short doUnsignedOperation(short op) throws ExpressionEvalException
  {
    return (short) (~op);
  }

  @Override
  protected int doUnsignedOperation(int op) throws ExpressionEvalException
  {
    return ~op;
  }

  @Override
  protected long doUnsignedOperation(long op) throws ExpressionEvalException
  {
    return ~op;
  }
  
  @Override
  protected Integer128 doUnsignedOperation(Integer128 op) throws ExpressionEvalException
  {
    return op.negate();
  }
  
  @Override
  protected IAddress doOperation(IAddress address) throws DebugException
  {
    // The complemented address value becomes a new address built by the original address's own
    // address space.
    return address.getAddressSpace().createAddress(~address.getAddress());
  }
}
