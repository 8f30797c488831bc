package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts a value to another type as a C cast does. Integers are truncated, or sign or zero
 * extended, to the width of the new type, floating point values are converted to and from
 * integers, and a pointer takes the address that the value holds. An array stands for its address.
 */
public class CastOperation extends NumericOperation {

	private final ITypeSymbol type;
	private IExpressionValue value;

	/**
	 * @param type the type to convert to
	 * @param value the value to convert
	 */
	public CastOperation(ITypeSymbol type, IExpressionValue value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context)
			throws TargetException, DebugException, ExpressionEvalException {
		IExecutionContext execContext = context.getExecutionContext();
		if (isArrayType(value.getTypeSymbol().getUnderlyingType())) {
			value = new AddressOfOperation(value).apply(factory, context);
		}
		ITypeSymbol source = value.getTypeSymbol().getUnderlyingType();
		ITypeSymbol target = type.getUnderlyingType();
		Encoding from = encoding(source);
		Encoding to = encoding(target);
		if (to == Encoding.ADDRESS) {
			return factory.createAddressValueLocation(context, type, value.readTypedAsAddress(execContext));
		}
		if (from == null || to == null) {
			throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
		}

		long size = typeSize(context, target);
		double floating;
		BigInteger integer;
		if (from == Encoding.FLOAT) {
			floating = value.readTypedAsDouble(execContext);
			integer = (Double.isNaN(floating) || Double.isInfinite(floating))
					? BigInteger.valueOf((long) floating)
					: BigDecimal.valueOf(floating).toBigInteger();
		}
		else {
			byte[] contents = value.readTyped(execContext);
			integer = from.isSigned() ? new BigInteger(contents) : new BigInteger(1, contents);
			floating = integer.doubleValue();
		}

		byte[] result;
		switch (to) {
		case FLOAT:
			if (size == 16) {
				result = target.getProperties().getFloatSubEncoding().floatToBytes((float) floating);
			}
			else if (size == 32) {
				result = getBytesFromFloat((float) floating);
			}
			else if (size == 64) {
				result = getBytesFromDouble(floating);
			}
			else {
				throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
			}
			break;
		case BOOLEAN:
			result = toBytes((floating != 0) ? BigInteger.ONE : BigInteger.ZERO, size);
			break;
		case SIGNED:
		case SIGNED_CHAR:
		case UNSIGNED:
		case UNSIGNED_CHAR:
			result = toBytes(integer, size);
			break;
		default:
			throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
		}
		return factory.createValueLocation(context, type, size, size, 0, result);
	}

	/**
	 * Pointers give ADDRESS, enumerations without an encoding of their own SIGNED, and types
	 * that have no encoding null.
	 */
	private static Encoding encoding(ITypeSymbol type) throws DebugException {
		if (isPointerType(type)) {
			return Encoding.ADDRESS;
		}
		if (type.getProperties().hasEncoding()) {
			return type.getProperties().getEncoding();
		}
		return isIntegerType(type) ? Encoding.SIGNED : null;
	}

	/**
	 * The low sizeInBits bits of the value, most significant byte first.
	 */
	private static byte[] toBytes(BigInteger integer, long sizeInBits) {
		byte[] bytes = new byte[(int) ((sizeInBits + 7) / 8)];
		byte[] twosComplement = integer.toByteArray();
		for (int i = 1; i <= bytes.length; i++) {
			int index = twosComplement.length - i;
			bytes[bytes.length - i] = (index >= 0) ? twosComplement[index] : (byte) (integer.signum() < 0 ? -1 : 0);
		}
		return bytes;
	}
}
