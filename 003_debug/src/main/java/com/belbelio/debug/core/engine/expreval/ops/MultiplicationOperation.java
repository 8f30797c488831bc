/*
 * Supplies the product for each operand width and signedness overridden from PairNumericOperation.
 * The unsigned overrides repeat the signed ones because the low bits of a two's complement product
 * are the same under either reading; every primitive width wraps on overflow with no error.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

public class MultiplicationOperation extends PairNumericOperation
{
  public MultiplicationOperation(ITypeSymbol type, IExpressionValue op1, IExpressionValue op2)
  {
    super(type, op1, op2);
  }

  @Override
  protected byte doOperation(byte op1, byte op2)
  {
    // Java multiplies bytes as ints and the cast keeps the low 8 bits, so 100 * 3 = 300 becomes
    // 44.
    return (byte) (op1 * op2);
  }

  @Override
  protected short doOperation(short op1, short op2)
  {
    return (short) (op1 * op2);
  }

  @Override
  protected int doOperation(int op1, int op2)
  {
    // Overflow wraps silently: Integer.MAX_VALUE * 2 gives -2.
    return (op1 * op2);
  }

  @Override
  protected long doOperation(long op1, long op2)
  {
    return (op1 * op2);
  }
  
  @Override
  protected Integer128 doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
  {
    return op1.multiply(op2);
  }

  @Override
  protected double doOperation(double op1, double op2)
  {
    return (op1 * op2);
  }

  @Override
  protected float doOperation(float op1, float op2)
  {
    return (op1 * op2);
  }
  
  @Override
  protected byte doUnsignedOperation(byte op1, byte op2)
  {
    return (byte) (op1 * op2);
  }
  
  @Override
  protected short doUnsignedOperation(short op1, short op2)
  {
    return (short) (op1 * op2);
  }
  
  @Override
  protected int doUnsignedOperation(int op1, int op2)
  {
    return (op1 * op2);
  }
  
  @Override
  protected long doUnsignedOperation(long op1, long op2)
  {
    return (op1 * op2);
  }
  
  @Override
  protected Integer128 doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
  {
    // Delegates to the same Integer128.multiply as the signed case, relying on the shared low bits
    // of the product.
    return op1.multiply(op2);
  }
}
