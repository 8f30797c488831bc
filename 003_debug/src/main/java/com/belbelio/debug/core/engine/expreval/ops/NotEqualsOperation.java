/*
 * Implements inequality for each operand width and signedness overridden from
 * PairBooleanOperation, giving the int 1 when the operands differ and 0 when they match. The
 * unsigned overrides repeat the signed ones because equality of bit patterns does not depend on
 * how they are read. No override throws, though each is declared with ExpressionEvalException.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;

public class NotEqualsOperation extends PairBooleanOperation
{
  public NotEqualsOperation(IExpressionValue op1, IExpressionValue op2)
  {
    super(op1, op2);
  }

  @Override
  protected int doOperation(byte op1, byte op2) throws ExpressionEvalException
  {
    return (op1 != op2 ? 1 : 0);

  }

  @Override
  protected int doOperation(short op1, short op2) throws ExpressionEvalException
  {
    return (op1 != op2 ? 1 : 0);
  }

  @Override
  protected int doOperation(int op1, int op2) throws ExpressionEvalException
  {
    return (op1 != op2 ? 1 : 0);
  }

  @Override
  protected int doOperation(long op1, long op2) throws ExpressionEvalException
  {
    return (op1 != op2 ? 1 : 0);
  }
  
  @Override
  protected int doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
  {
    // Integer128 values are compared with compareTo rather than ==, which would only compare
    // references.
    return (op1.compareTo(op2) != 0 ? 1 : 0);
  }

  @Override
  protected int doOperation(float op1, float op2) throws ExpressionEvalException
  {
    // Floating inequality follows IEEE rules: NaN != NaN gives 1, and 0.0f != -0.0f gives 0.
    return (op1 != op2 ? 1 : 0);
  }

  @Override
  protected int doOperation(double op1, double op2) throws ExpressionEvalException
  {
    return (op1 != op2 ? 1 : 0);
  }

  @Override
  protected int doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException
  {
    // Comparing the raw signed bytes matches an unsigned comparison, since two values are equal
    // exactly when their bits match.
    return (op1 != op2 ? 1 : 0);
  }

  @Override
  protected int doUnsignedOperation(short op1, short op2) throws ExpressionEvalException
  {
    return (op1 != op2 ? 1 : 0);
  }
  
  @Override
  protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException
  {
    return (op1 != op2 ? 1 : 0);
  }

  @Override
  protected int doUnsignedOperation(long op1, long op2) throws ExpressionEvalException
  {
    return (op1 != op2 ? 1 : 0);
  }

  @Override
  protected int doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
  {
    // Same compareTo test as the signed 128-bit case; any ordering compareTo applies does not
    // change whether the result is zero.
    return (op1.compareTo(op2) != 0 ? 1 : 0);
  }
}
