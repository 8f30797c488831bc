/*
 * Supplies the remainder operator for each operand width and signedness overridden from
 * PairNumericOperation. Every override first rejects a zero divisor by throwing
 * ExpressionEvalException with the MODULO_BY_ZERO message formatted with the dividend, then
 * computes the remainder. Signed results take the sign of the dividend, as Java's % does, so -7 %
 * 3 gives -1.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

public class ModulusOperation extends PairNumericOperation
{
  public ModulusOperation(ITypeSymbol type, IExpressionValue op1, IExpressionValue op2)
  {
    super(type, op1, op2);
  }

  @Override
  protected byte doOperation(byte op1, byte op2) throws ExpressionEvalException
  {
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }

    // The remainder is computed in int and narrowed back to byte; it always fits because its
    // magnitude is below the divisor's.
    return (byte) (op1 % op2);
  }

  @Override
  protected short doOperation(short op1, short op2) throws ExpressionEvalException
  {
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }

    return (short) (op1 % op2);
  }

  @Override
  protected int doOperation(int op1, int op2) throws ExpressionEvalException
  {
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }

    // Integer.MIN_VALUE % -1 yields 0 in Java without throwing, so the only error case is the zero
    // divisor.
    return (op1 % op2);
  }

  @Override
  protected long doOperation(long op1, long op2) throws ExpressionEvalException
  {
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }

    return (op1 % op2);
  }
  
  @Override
  protected Integer128 doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
  {
    if (op2.equals(Integer128.ZERO))
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }
    
    return op1.modulus(op2);
  }

  @Override
  protected float doOperation(float op1, float op2) throws ExpressionEvalException
  {
    // The == 0 test also matches -0.0f, so both zeros are rejected rather than producing NaN.
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }

    return (op1 % op2);
  }

  @Override
  protected double doOperation(double op1, double op2) throws ExpressionEvalException
  {
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }
    
    return (op1 % op2);
  }

  @Override
  protected byte doUnsignedOperation(byte op1, byte op2) throws ExpressionEvalException
  {
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }
    
    // Both operands go through unsigned() before %, and the result is narrowed back to the byte
    // width.
    return (byte) ((unsigned(op1)) % (unsigned(op2)));
  }

  @Override
  protected short doUnsignedOperation(short op1, short op2) throws ExpressionEvalException
  {
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }
    
    return (short) ((unsigned(op1)) % (unsigned(op2)));
  }

  @Override  
  protected int doUnsignedOperation(int op1, int op2) throws ExpressionEvalException
  {
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }
    
    return (int) ((unsigned(op1)) % (unsigned(op2)));
  }

  @Override
  protected long doUnsignedOperation(long op1, long op2) throws ExpressionEvalException
  {
    if (op2 == 0)
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }
    
    // Unsigned 64-bit remainder using signed arithmetic: estimate the quotient
    // from the halved dividend, then correct the remainder by at most one divisor.
    long t = op2 >> 63;
    long op1a = op1 & ~t;
    long q = (((op1a >>> 1) / op2) << 1);
    long r = op1 - q * op2;
    
    // sign records whether r must drop one more divisor, working out an unsigned r >= op2 test
    // with signed compares. Example: op1 = -1 (2^64-1), op2 = 10 gives q*op2 = -16, r = 15, r >=
    // 10 flips sign to true, and 15 - 10 = 5.
    boolean sign = (r < 0);
    if (r >= op2) sign = !sign;
    if (op2 < 0)  sign = !sign;
    
    long e = sign ? op2 : 0;
    return r-e;
  }
  
  @Override
  protected Integer128 doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException
  {
    if (op2.equals(Integer128.ZERO))
    {
      throw new ExpressionEvalException(
          Messages.MODULO_BY_ZERO.format(op1));
    }
    
    return op1.unsignedMod(op2);
  }
}
