/*
 * Evaluates a comparison of two debugger expression values and returns the outcome as a value of
 * the target's base type named "int". apply first checks that both operands have the same encoding
 * and bit width. It then picks an unsigned, floating or signed branch from the encoding and width
 * and reads both operands with the NumericOperation readers. It passes them to one of the abstract
 * doOperation or doUnsignedOperation overloads that a subclass supplies. The int that comes back
 * is turned into bytes and wrapped by the factory, and any encoding or width without a branch ends
 * in an UNSUPPORTED_TYPE error.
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
 * Makes equality test on two instances of {@link IExpressionValue} .
 * 
 * Concrete classes will determine the test and will effect the return value using the given
 * {@link #doOperation} methods.
 * 
 *
 */
public abstract class PairBooleanOperation extends NumericOperation
{
	/**
	 * The operands are fixed at construction, and apply reads them each time it runs without
	 * replacing them.
	 */
	private IExpressionValue lhs;
	private IExpressionValue rhs;

	public PairBooleanOperation(IExpressionValue lhs, IExpressionValue rhs)
	{
		super();
		this.lhs = lhs;
		this.rhs = rhs;
	}

	/**
	 * Throws TYPES_DONT_MATCH before reading any operand if the types differ, and throws
	 * UNSUPPORTED_TYPE when no branch fits.
	 */
	public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, ExpressionEvalException, DebugException
	{
		// Once this call returns, both operands share encoding and width, so the first operand's
		// type decides every branch below.
		ITypeSymbol operandTypeSymbol = getAndCheckTypeSymbols(lhs, rhs, context);
		IExecutionContext execContext = context.getExecutionContext();
		// The operand width in bits selects the inner case after a cast to int, so only 8, 16, 32,
		// 64 and 128 match for integers, and only 32 and 64 match for floats.
		long operandSize = operandTypeSymbol.getUnderlyingType().getSizeInBits(context).readTypedAsLong(execContext);
		Encoding encoding = operandTypeSymbol.getUnderlyingType().getProperties().getEncoding();
		
		// The result type is the symbol table's base type named "int", whatever the operand type
		// is, so comparing two 64-bit operands still yields an int-sized value; its width is used
		// for both size arguments of the value location.
		ITypeSymbol typeSymbol = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "int");
		long size = typeSymbol.getSizeInBits(context).readTypedAsLong(execContext);
		switch (encoding)
		{
		// Addresses and unsigned chars are handled like unsigned integers: the raw bits go to
		// doUnsignedOperation, which must read them as unsigned, so byte 0xFF counts as 255 and
		// not -1.
		case UNSIGNED:
		case ADDRESS:
		case UNSIGNED_CHAR:
			switch ((int) operandSize)
			{
			case 8:
			{
				byte operand1= getUnsignedByteFromLocation(lhs, execContext);
				byte operand2 = getUnsignedByteFromLocation(rhs, execContext);
				// getBytesFromInt is used in every branch because each overload returns an int,
				// whatever the operand width.
				byte[] result = getBytesFromInt(doUnsignedOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			case 16:
			{
				short operand1= getUnsignedShortFromLocation(lhs, execContext);
				short operand2 = getUnsignedShortFromLocation(rhs, execContext);
				byte[] result = getBytesFromInt(doUnsignedOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			case 32:
			{
				int operand1= getUnsignedIntFromLocation(lhs, execContext);
				int operand2 = getUnsignedIntFromLocation(rhs, execContext);
				byte[] result = getBytesFromInt(doUnsignedOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			case 64:
			{
				long operand1= getUnsignedLongFromLocation(lhs, execContext);
				long operand2 = getUnsignedLongFromLocation(rhs, execContext);
				byte[] result = getBytesFromInt(doUnsignedOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			case 128:
			{
				Integer128 operand1 = getInteger128FromLocation(lhs, execContext);
				Integer128 operand2 = getInteger128FromLocation(rhs, execContext);
				byte[] result = getBytesFromInt(doUnsignedOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			}
			// Reached only when the width has no case, and leads to the UNSUPPORTED_TYPE error
			// below.
			break;
		// Float operands are read as raw bit patterns and rebuilt with Float.intBitsToFloat or
		// Double.longBitsToDouble, so no rounding happens on the way in; a 16-bit float has no
		// case here and goes to the error.
		case FLOAT:
			switch ((int) operandSize)
			{
			case 32:
			{
				float operand1 = Float.intBitsToFloat(getUnsignedIntFromLocation(lhs, execContext));
				float operand2 = Float.intBitsToFloat(getUnsignedIntFromLocation(rhs, execContext));
				byte[] result = getBytesFromInt(doOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			case 64:
			{
				double operand1 = Double.longBitsToDouble(getUnsignedLongFromLocation(lhs, execContext));
				double operand2 = Double.longBitsToDouble(getUnsignedLongFromLocation(rhs, execContext));
				byte[] result = getBytesFromInt(doOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			}
			break;
		// Signed integers go to the doOperation overloads. The 128-bit case uses the same
		// getInteger128FromLocation reader as the unsigned branch, so there signedness depends
		// only on which overload is called.
		case SIGNED:
		case SIGNED_CHAR:
			switch ((int) operandSize)
			{
			case 8:
			{
				byte operand1= getSignedByteFromLocation(lhs, execContext);
				byte operand2 = getSignedByteFromLocation(rhs, execContext);
				byte[] result = getBytesFromInt(doOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			case 16:
			{
				short operand1= getSignedShortFromLocation(lhs, execContext);
				short operand2 = getSignedShortFromLocation(rhs, execContext);
				byte[] result = getBytesFromInt(doOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			case 32:
			{
				int operand1= getSignedIntFromLocation(lhs, execContext);
				int operand2 = getSignedIntFromLocation(rhs, execContext);
				byte[] result = getBytesFromInt(doOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			case 64:
			{
				long operand1= getSignedLongFromLocation(lhs, execContext);
				long operand2 = getSignedLongFromLocation(rhs, execContext);
				byte[] result = getBytesFromInt(doOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			case 128:
			{
				Integer128 operand1 = getInteger128FromLocation(lhs, execContext);
				Integer128 operand2 = getInteger128FromLocation(rhs, execContext);
				byte[] result = getBytesFromInt(doOperation(operand1, operand2));
				return factory.createValueLocation(context, typeSymbol, size, size, 0, result);
			}
			}
			break;
		default:
			break;
		}
		
		// This is the single exit for unsupported input, because every supported branch returns
		// directly.
		throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
	}

	/**
	 * Each overload returns the comparison outcome as an int, which apply stores unchanged as the
	 * result value.
	 */
	protected abstract int doOperation(byte operand1, byte operand2) throws ExpressionEvalException;

	protected abstract int doOperation(short operand1, short operand2) throws ExpressionEvalException;

	protected abstract int doOperation(int operand1, int operand2) throws ExpressionEvalException;

	protected abstract int doOperation(long operand1, long operand2) throws ExpressionEvalException;

	protected abstract int doOperation(Integer128 operand1, Integer128 operand2) throws ExpressionEvalException;

	protected abstract int doOperation(float operand1, float operand2) throws ExpressionEvalException;

	protected abstract int doOperation(double operand1, double operand2) throws ExpressionEvalException;
	
	/**
	 * These unsigned counterparts are chosen for UNSIGNED, ADDRESS and UNSIGNED_CHAR encodings;
	 * floats have no unsigned variant.
	 */
	protected abstract int doUnsignedOperation(byte operand1, byte operand2) throws ExpressionEvalException;

	protected abstract int doUnsignedOperation(short operand1, short operand2) throws ExpressionEvalException;

	protected abstract int doUnsignedOperation(int operand1, int operand2) throws ExpressionEvalException;

	protected abstract int doUnsignedOperation(long operand1, long operand2) throws ExpressionEvalException;

	protected abstract int doUnsignedOperation(Integer128 operand1, Integer128 operand2) throws ExpressionEvalException;

	/**
	 * Compares the underlying types of the operands, and returns the first
	 * operand's type.
	 */
	private ITypeSymbol getAndCheckTypeSymbols(IExpressionValue value1, IExpressionValue value2, ISymbolContext context)
			throws DebugException
	{
		// The types are used as given, without stripping qualifiers, and both encoding and size
		// come from the underlying type. For example, two 32-bit SIGNED operands pass, while a
		// 32-bit SIGNED and a 32-bit UNSIGNED operand throw TYPES_DONT_MATCH. Because the method
		// is private, subclasses cannot change this check.
		ITypeSymbol type1 = value1.getTypeSymbol();
		ITypeSymbol type2 = value2.getTypeSymbol();
		Encoding enc1 = type1.getUnderlyingType().getProperties().getEncoding();
		Encoding enc2 = type2.getUnderlyingType().getProperties().getEncoding();
		long size1 = type1.getUnderlyingType().getSizeInBits(context).readTypedAsLong(context.getExecutionContext());
		long size2 = type2.getUnderlyingType().getSizeInBits(context).readTypedAsLong(context.getExecutionContext());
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
