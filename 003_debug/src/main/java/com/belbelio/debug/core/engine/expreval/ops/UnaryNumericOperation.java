/*
 * Base for one-operand numeric operators. apply reads the operand's underlying encoding and size
 * in bits, loads the value at that width, and passes it to the doOperation or doUnsignedOperation
 * overload that a subclass implements. It then packs the result into bytes for a new value that
 * the factory builds with the operand's type. Floats travel as raw bit patterns, and
 * address-encoded operands go to doOperation(IAddress). An encoding or width that no branch
 * handles raises ExpressionEvalException with UNSUPPORTED_TYPE.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Subclasses supply only the arithmetic for each width and for addresses, while reading, dispatch
 * and repacking stay in apply.
 */
public abstract class UnaryNumericOperation extends NumericOperation {

	private IExpressionValue lhs;

	public UnaryNumericOperation(IExpressionValue lhs) {
		this.lhs = lhs;
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory expressionValueFactory, ISymbolContext context) throws TargetException, DebugException, ExpressionEvalException {
		ITypeSymbol t = lhs.getTypeSymbol();
		IExecutionContext executionContext = context.getExecutionContext();
		// The width comes from the underlying type, evaluated in the execution context, and picks
		// the inner branch. Only 8, 16, 32, 64 and 128 bits are matched for integers, and only 32
		// and 64 for floats.
		long sizeInBits = t.getUnderlyingType().getSizeInBits(context).readTypedAsLong(executionContext);
		switch (t.getUnderlyingType().getProperties().getEncoding()) {
			case SIGNED:
			case SIGNED_CHAR: {
				switch ((int) sizeInBits) {
					case 8: {
						byte in = getSignedByteFromLocation(lhs, executionContext);
						byte out = doOperation(in);
						byte[] buffer = new byte[] { out };
						// The result is built with the operand's own type t, while the width and
						// encoding were taken from its underlying type.
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
					case 16: {
						short in = getSignedShortFromLocation(lhs, executionContext);
						byte[] buffer = getBytesFromShort(doOperation(in));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
					case 32: {
						int in = getSignedIntFromLocation(lhs, executionContext);
						byte[] buffer = getBytesFromInt(doOperation(in));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
					case 64: {
						long in = getSignedLongFromLocation(lhs, executionContext);
						byte[] buffer = getBytesFromLong(doOperation(in));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
					case 128: {
						Integer128 in = getInteger128FromLocation(lhs, executionContext);
						byte[] buffer = getBytesFromInteger128(doOperation(in));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
				}
				// A signed width that is not listed breaks out of the outer switch and reaches the
				// UNSUPPORTED_TYPE exception at the end.
				break;
			}
			case UNSIGNED:
			case UNSIGNED_CHAR: {
				switch ((int) sizeInBits) {
					case 8: {
						byte in = getUnsignedByteFromLocation(lhs, executionContext);
						byte out = doUnsignedOperation(in);
						byte[] buffer = new byte[] { out };
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
					case 16: {
						short in = getUnsignedShortFromLocation(lhs, executionContext);
						byte[] buffer = getBytesFromShort(doUnsignedOperation(in));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
					case 32: {
						int in = getUnsignedIntFromLocation(lhs, executionContext);
						byte[] buffer = getBytesFromInt(doUnsignedOperation(in));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
					case 64: {
						long in = getUnsignedLongFromLocation(lhs, executionContext);
						byte[] buffer = getBytesFromLong(doUnsignedOperation(in));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
					case 128: {
						// 128-bit values use the same reader for both signednesses; only the hook
						// called afterwards differs.
						Integer128 in = getInteger128FromLocation(lhs, executionContext);
						byte[] buffer = getBytesFromInteger128(doUnsignedOperation(in));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
				}
				break;
			}
			case FLOAT: {

				switch ((int) sizeInBits) {
					case 32: {

						// The bits are read as a 32-bit int and reinterpreted, so the hook sees
						// the real value (bits 0x3F800000 become 1.0f). floatToRawIntBits then
						// writes the result back without changing NaN bit patterns.
						float in = Float.intBitsToFloat(getUnsignedIntFromLocation(lhs, executionContext));
						byte[] buffer = getBytesFromInt(Float.floatToRawIntBits(doOperation(in)));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
					case 64: {
						// Doubles are handled the same way through the 64-bit reader; for example,
						// bits 0x3FF0000000000000 are 1.0.
						double in = Double.longBitsToDouble(getUnsignedLongFromLocation(lhs, executionContext));
						byte[] buffer = getBytesFromLong(Double.doubleToRawLongBits(doOperation(in)));
						return expressionValueFactory.createValueLocation(context, t, sizeInBits, sizeInBits, 0, buffer);
					}
				}
				break;
			}
			case ADDRESS: {
				// Addresses skip the width dispatch: the operand is read as an address, and the
				// resulting address is wrapped with the operand's type.
				IAddress out = doOperation(lhs.readTypedAsAddress(executionContext));
				return expressionValueFactory.createAddressValueLocation(context, lhs.getTypeSymbol(), out);
			}
		}
		throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
	}

	/**
	 * Signed hooks: each receives a value read at its own width and returns a result of that same
	 * width.
	 */
	protected abstract byte doOperation(byte op1) throws ExpressionEvalException;

	protected abstract short doOperation(short op1) throws ExpressionEvalException;

	protected abstract int doOperation(int op1) throws ExpressionEvalException;

	protected abstract long doOperation(long op1) throws ExpressionEvalException;

        protected abstract Integer128 doOperation(Integer128 op1) throws ExpressionEvalException;

	protected abstract float doOperation(float op1) throws ExpressionEvalException;

	protected abstract double doOperation(double op1) throws ExpressionEvalException;

	/**
	 * Unsigned hooks use the same Java types as the signed ones, so treating the bits as unsigned
	 * is left to the subclass.
	 */
	protected abstract byte doUnsignedOperation(byte op1) throws ExpressionEvalException;

	protected abstract short doUnsignedOperation(short op1) throws ExpressionEvalException;

	protected abstract int doUnsignedOperation(int op1) throws ExpressionEvalException;

	protected abstract long doUnsignedOperation(long op1) throws ExpressionEvalException;

        protected abstract Integer128 doUnsignedOperation(Integer128 op1) throws ExpressionEvalException;

	/**
	 * Address hook, called only from the ADDRESS branch of apply, and the only hook that declares
	 * DebugException.
	 */
	protected abstract IAddress doOperation(IAddress address) throws DebugException;
}
