/*
 * Computes the difference for subtract-and-assign: each override takes both operands as arguments,
 * subtracts op2 from op1 at one width and returns the result. Integer results wrap on overflow,
 * and no override throws.
 */
package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * 
 * Operator SUBTRACT AND ASSIGNMENT.
 *
 */
public class AssignSubtractOperation extends ReadingAssignmentOperation {

	public AssignSubtractOperation(IExpressionValue lhs, IExpressionValue rhs) {
		super(lhs, rhs);
	}

	@Override
	protected byte doOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
	   // Java promotes bytes to int for the subtraction, so the cast keeps only the low 8 bits:
	   // (byte)(-128 - 1) is 127.
	   return (byte)(op1 - op2);
	}

	@Override
	protected short doOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
		return (short)(op1 - op2);
	}

	@Override
	protected int doOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
		// int and long subtraction wraps in two's complement, e.g. Integer.MIN_VALUE - 1 gives
		// Integer.MAX_VALUE.
		return op1 - op2;
	}

	@Override
	protected long doOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
		return op1 - op2;
	}

	@Override
	protected Integer128 doOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		return op1.subtract(op2);
	}
	
	@Override
	protected float doOperation(IExecutionContext execContext, float op1, float op2) throws ExpressionEvalException {
	   // Float and double follow IEEE rules, so overflow gives infinity and a NaN operand gives
	   // NaN rather than an exception.
	   return op1 - op2;
	}

   @Override
   protected double doOperation(IExecutionContext execContext, double op1, double op2) throws ExpressionEvalException {
      return op1 - op2;
   }

   @Override
   protected byte doUnsignedOperation(IExecutionContext execContext, byte op1, byte op2) throws ExpressionEvalException {
      // The unsigned bodies match the signed ones because two's-complement subtraction gives the
      // same bits either way: unsigned 5 - 10 in a byte is -5, whose bits read as 251, that is 256
      // - 5.
      return (byte)(op1 - op2);
   }

   @Override
   protected short doUnsignedOperation(IExecutionContext execContext, short op1, short op2) throws ExpressionEvalException {
      return (short)(op1 - op2);
   }

   @Override
   protected int doUnsignedOperation(IExecutionContext execContext, int op1, int op2) throws ExpressionEvalException {
      return op1 - op2;
   }

   @Override
   protected long doUnsignedOperation(IExecutionContext execContext, long op1, long op2) throws ExpressionEvalException {
      return op1 - op2;
   }

   @Override
   protected Integer128 doUnsignedOperation(IExecutionContext execContext, Integer128 op1, Integer128 op2) throws ExpressionEvalException {
      return op1.subtract(op2);
   }

}
