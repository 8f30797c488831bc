/*
 * Supplies the arithmetic for addition to a pointer-capable pair operation. There is one override
 * per operand width, in signed and unsigned forms, plus a hook that moves an address by a pointer
 * offset. Each override returns the sum of its two operands at its own width.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * Performs addition.
 *
 */
public class AdditionOperation extends PointerCapablePairNumericOperation {

	/**
	 * Construct a new addition operation.
	 *
	 * @param resultType The type of the result
	 * @param lhs The left hand side expression value
	 * @param rhs The right hand side expression value
	 */
	public AdditionOperation(ITypeSymbol resultType, IExpressionValue lhs,
			IExpressionValue rhs) {
		super(resultType, lhs, rhs);
	}
	@Override
	protected byte doOperation(byte op1, byte op2) {
		// Byte addition is done in int, so the cast back drops the carry: 100 + 100 = 200 becomes
		// -56.
		return (byte) (op1 + op2);
	}
	@Override
	protected short doOperation(short op1, short op2) {
		return (short) (op1 + op2);
	}
	@Override
	protected int doOperation(int op1, int op2) {
		// int and long sums wrap silently in two's complement, so Integer.MAX_VALUE + 1 gives
		// Integer.MIN_VALUE.
		return op1 + op2;
	}
	@Override
	protected long doOperation(long op1, long op2) {
		return op1 + op2;
	}
	@Override
	protected Integer128 doOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		return op1.add(op2);
	}
	@Override
	protected double doOperation(double op1, double op2) {
		// Floating-point sums follow IEEE rules, so overflow gives infinity instead of wrapping.
		return op1 + op2;
	}
	@Override
	protected float doOperation(float op1, float op2) {
		return op1 + op2;
	}


	@Override
	protected byte doUnsignedOperation(byte op1, byte op2) {
		// Unsigned addition reuses the signed expression because two's-complement sums agree bit
		// for bit: 0xFF + 0x01 gives 0x00, which is 255 + 1 wrapping to 0.
		return (byte) (op1 + op2);
	}

	@Override
	protected short doUnsignedOperation(short op1, short op2) {
		return (short) (op1 + op2);
	}

	@Override
	protected int doUnsignedOperation(int op1, int op2) {
		return op1 + op2;
	}

	@Override
	protected long doUnsignedOperation(long op1, long op2) {
		return op1 + op2;
	}

	@Override
	protected Integer128 doUnsignedOperation(Integer128 op1, Integer128 op2) throws ExpressionEvalException {
		return op1.add(op2);
	}

	@Override
	protected IAddress applyToAddress(IAddress address, long pointerOffset) throws AddressFormatException {
		// The offset goes straight to addOffset, and any AddressFormatException it raises reaches
		// the caller.
		return address.addOffset(pointerOffset);
	}

}
