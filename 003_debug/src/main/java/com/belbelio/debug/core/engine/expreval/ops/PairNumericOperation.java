/*
 * Evaluates an arithmetic operation on two debugger expression values and returns a result of the
 * resultType given at construction. apply uses getAndCheckTypeSymbols to verify that the
 * unqualified operand types share encoding and width. It then dispatches on encoding and width,
 * reads both operands with the NumericOperation readers, and passes them to one of the abstract
 * doOperation or doUnsignedOperation overloads. The returned value is written at the operand width
 * and wrapped by the factory. getAndCheckTypeSymbols is protected, so a subclass can accept more
 * operand pairs before apply relies on the result.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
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
 * Applies a numeric operation to two instances of {@link IExpressionValue} .
 *
 */
public abstract class PairNumericOperation extends NumericOperation
{
	/**
	 * The operands and result type are protected so that subclasses, such as the pointer-capable
	 * variant, can read them directly in their own apply.
	 */
	protected IExpressionValue lhs;
	protected IExpressionValue rhs;
	/**
	 * The created value is labelled with this type, but its bytes always have the operand width,
	 * because apply takes the size from the operands and not from this type.
	 */
	protected ITypeSymbol resultType;

	public PairNumericOperation(ITypeSymbol resultType, IExpressionValue lhs, IExpressionValue rhs)
	{
		super();
		this.resultType = resultType;
		this.lhs = lhs;
		this.rhs = rhs;
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, ExpressionEvalException, DebugException
	{
		IExecutionContext execContext = context.getExecutionContext();
		
		// After this call both operands have the same encoding and width, so the first operand's
		// unqualified type decides the branch and the width of the result.
		ITypeSymbol typeSymbol = getAndCheckTypeSymbols(lhs, rhs, context);
		long size = typeSymbol.getUnderlyingType().getSizeInBits(context).readTypedAsLong(execContext);
		Encoding encoding = typeSymbol.getUnderlyingType().getProperties().getEncoding();

		switch (encoding)
		{
		case UNSIGNED:
		case ADDRESS:
		case UNSIGNED_CHAR:
			// The width in bits picks the case and is passed as both size arguments, so two 16-bit
			// operands, for example, produce a 2-byte value from getBytesFromShort.
			switch ((int) size)
			{
			case 8:
			{
				byte operand1 = getUnsignedByteFromLocation(lhs, execContext);
				byte operand2 = getUnsignedByteFromLocation(rhs, execContext);
				// An 8-bit result needs no conversion helper, because the single byte returned
				// becomes the whole data array.
				byte[] data = {doUnsignedOperation(operand1, operand2)};
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 16:
			{
				short operand1= getUnsignedShortFromLocation(lhs, execContext);
				short operand2 = getUnsignedShortFromLocation(rhs, execContext);
				byte[] data = getBytesFromShort(doUnsignedOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 32:
			{
				int operand1= getUnsignedIntFromLocation(lhs, execContext);
				int operand2 = getUnsignedIntFromLocation(rhs, execContext);
				byte[] data = getBytesFromInt(doUnsignedOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 64:
			{
				long operand1= getUnsignedLongFromLocation(lhs, execContext);
				long operand2 = getUnsignedLongFromLocation(rhs, execContext);
				byte[] data = getBytesFromLong(doUnsignedOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 128:
			{
				Integer128 operand1 = getInteger128FromLocation(lhs, execContext);
				Integer128 operand2 = getInteger128FromLocation(rhs, execContext);
				byte[] data = getBytesFromInteger128(doUnsignedOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			}
			break;
		case FLOAT:
			switch ((int) size)
			{
			// Half-precision operands are read as doubles, narrowed to float and computed in float
			// precision. The result is then encoded back to 16 bits by the float sub-encoding of
			// the left operand's type.
			case 16:
			{
				float op1 = (float)lhs.readTypedAsDouble(execContext);
				float op2 = (float)rhs.readTypedAsDouble(execContext);
				byte[] data = lhs.getTypeSymbol().getProperties().getFloatSubEncoding()
						.floatToBytes(doOperation(op1, op2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 32:
			{
				// 32-bit and 64-bit floats are read directly from their locations and written back
				// with the helper of the same width.
				float operand1 = getFloatFromLocation(lhs, execContext);
				float operand2 = getFloatFromLocation(rhs, execContext);
				byte[] data = getBytesFromFloat(doOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 64:
			{
				double operand1 = getDoubleFromLocation(lhs, execContext);
				double operand2 = getDoubleFromLocation(rhs, execContext);
				byte[] data = getBytesFromDouble(doOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			}
			break;
		// Signed integers use doOperation. The 128-bit case shares getInteger128FromLocation with
		// the unsigned branch, so there signedness depends only on which overload runs.
		case SIGNED:
		case SIGNED_CHAR:
			switch ((int) size)
			{
			case 8:
			{
				byte operand1= getSignedByteFromLocation(lhs, execContext);
				byte operand2 = getSignedByteFromLocation(rhs, execContext);
				byte[] data = {doOperation(operand1, operand2)};
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 16:
			{
				short operand1= getSignedShortFromLocation(lhs, execContext);
				short operand2 = getSignedShortFromLocation(rhs, execContext);
				byte[] data = getBytesFromShort(doOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 32:
			{
				int operand1= getSignedIntFromLocation(lhs, execContext);
				int operand2 = getSignedIntFromLocation(rhs, execContext);
				byte[] data = getBytesFromInt(doOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 64:
			{
				long operand1= getSignedLongFromLocation(lhs, execContext);
				long operand2 = getSignedLongFromLocation(rhs, execContext);
				byte[] data = getBytesFromLong(doOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			case 128:
			{
				Integer128 operand1 = getInteger128FromLocation(lhs, execContext);
				Integer128 operand2 = getInteger128FromLocation(rhs, execContext);
				byte[] data = getBytesFromInteger128(doOperation(operand1, operand2));
				return factory.createValueLocation(context, resultType, size, size, 0, data);
			}
			}
			break;
		default:
			break;
		}
		// Reached for encodings without a branch and for widths with no case, such as a 24-bit
		// integer.
		throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
	}

	/**
	 * Each overload returns a value of the same width as its operands, and apply writes it out
	 * unchanged.
	 */
	protected abstract byte doOperation(byte operand1, byte operand2) throws ExpressionEvalException;

	protected abstract short doOperation(short operand1, short operand2) throws ExpressionEvalException;

	protected abstract int doOperation(int operand1, int operand2) throws ExpressionEvalException;

	protected abstract long doOperation(long operand1, long operand2) throws ExpressionEvalException;

	protected abstract float doOperation(float operand1, float operand2) throws ExpressionEvalException;

	protected abstract double doOperation(double operand1, double operand2) throws ExpressionEvalException;

	protected abstract Integer128 doOperation(Integer128 operand1, Integer128 operand2) throws ExpressionEvalException;

	/**
	 * Used for UNSIGNED, ADDRESS and UNSIGNED_CHAR operands, where the subclass receives the raw
	 * bits and must treat them as unsigned wherever signedness changes the result.
	 */
	protected abstract byte doUnsignedOperation(byte operand1, byte operand2) throws ExpressionEvalException;

	protected abstract short doUnsignedOperation(short operand1, short operand2) throws ExpressionEvalException;

	protected abstract int doUnsignedOperation(int operand1, int operand2) throws ExpressionEvalException;

	protected abstract long doUnsignedOperation(long operand1, long operand2) throws ExpressionEvalException;

	protected abstract Integer128 doUnsignedOperation(Integer128 operand1, Integer128 operand2) throws ExpressionEvalException;

	protected ITypeSymbol getAndCheckTypeSymbols(IExpressionValue value1, IExpressionValue value2,
			ISymbolContext context) throws DebugException
	{
		// Qualifiers are stripped before comparing, so a qualified and an unqualified form of the
		// same type match. Encoding comes from typeEncoding and size from
		// SymbolUtil.getSymbolSize, and a 32-bit SIGNED paired with a 64-bit SIGNED throws
		// TYPES_DONT_MATCH. The stripped first type is what apply uses.
		ITypeSymbol type1 = value1.getTypeSymbol().getUnqualifiedType();
		ITypeSymbol type2 = value2.getTypeSymbol().getUnqualifiedType();
		Encoding enc1 = typeEncoding(type1);
		Encoding enc2 = typeEncoding(type2);
		long size1 = SymbolUtil.getSymbolSize(type1, context);
		long size2 = SymbolUtil.getSymbolSize(type2, context);

		if (enc1.equals(enc2) && size1 == size2)
		{
			return type1;
		}
		else
		{
			throw new ExpressionEvalException(Messages.TYPES_DONT_MATCH);
		}
	}
}
