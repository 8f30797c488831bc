/*
 * Extends the numeric pair operation so that the left operand may be a pointer or an array, in
 * which case an address is computed instead of a number. getAndCheckTypeSymbols accepts a pointer
 * or array left operand paired with a SIGNED or UNSIGNED right operand. Every other combination is
 * left to the parent's equal-type check. apply then either reads both operands as addresses and
 * combines them through the subclass's applyToAddress, or hands off to the parent's numeric apply.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public abstract class PointerCapablePairNumericOperation extends PairNumericOperation
{

	public PointerCapablePairNumericOperation(ITypeSymbol resultType, IExpressionValue lhs, IExpressionValue rhs)
	{
		super(resultType, lhs, rhs);
	}

	protected ITypeSymbol getAndCheckTypeSymbols(IExpressionValue value1, IExpressionValue value2,
			ISymbolContext context) throws DebugException
	{
		// Only the left operand's kind is tested, so an integer on the left with a pointer on the
		// right goes to the parent's check.
		ITypeSymbol type1 = value1.getTypeSymbol();
		switch (type1.getUnqualifiedType().getKind())
		{
		// array and pointer kinds
		case SymbolKinds.ARRAY_TYPE:
		case SymbolKinds.POINTER_TYPE:
			ITypeSymbol type2 = value2.getTypeSymbol();
			Encoding enc2 = typeEncoding(type2);
			
			// The right operand must be a SIGNED or UNSIGNED integer, so a pointer plus a float,
			// for example, throws ARITHMETIC_TYPE_EXPECTED.
			if (enc2 == Encoding.UNSIGNED || enc2 == Encoding.SIGNED)
			{
				return type1;
			}
			else
			{
				throw new ExpressionEvalException(Messages.ARITHMETIC_TYPE_EXPECTED);
			}
			//No break;
		default:
			return super.getAndCheckTypeSymbols(value1, value2, context);
		}
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, ExpressionEvalException, DebugException
	{
		// For a pointer or array left operand this returns the left operand's type, so the address
		// branch is taken. Otherwise the parent's apply calls this overridden check again before
		// computing.
		ITypeSymbol resultType = getAndCheckTypeSymbols(lhs, rhs, context);
		resultType = resultType.getUnqualifiedType();
		IExecutionContext execContext = context.getExecutionContext();
		
		if (resultType.isPointerTypeSymbol() || resultType.isArrayTypeSymbol())
		{
			IAddress lhsPointerAddress;
			ITypeSymbol lhsUnqualifiedType = lhs.getTypeSymbol().getUnqualifiedType();
			if(lhsUnqualifiedType.isArrayTypeSymbol())
			{
				// An array's storage address serves as its pointer value, while a pointer's
				// address is read from the value it holds.
				lhsPointerAddress = lhs.getLocation().getAddress();
			}
			else
			{
				lhsPointerAddress = lhs.readTypedAsAddress(execContext);
			}
			
			IAddress rhsPointerAddress;
			ITypeSymbol rhsUnqualifiedType = rhs.getTypeSymbol().getUnqualifiedType();
			if(rhsUnqualifiedType.isArrayTypeSymbol())
			{
				rhsPointerAddress = lhs.getLocation().getAddress();
			}
			else
			{
				rhsPointerAddress = rhs.readTypedAsAddress(execContext);
			}
			
			// The result type given at construction is used, except that an array type is replaced
			// by a pointer type built by createPointerType from the type its properties report,
			// because the result is an address and not array storage.
			ITypeSymbol type = this.resultType;
			if(isArrayType(this.resultType))
			{
				type = createPointerType(this.resultType.getUnqualifiedType().getProperties().getType(), context);
			}
			// The right operand is reduced to a plain number with getAddress, so applyToAddress
			// receives the base address and a raw count.
			IAddress address = applyToAddress(lhsPointerAddress, rhsPointerAddress.getAddress());
			return factory.createAddressValueLocation(context, type, address);
		}
		else
		{
			return super.apply(factory, context);
		}
	}

	/**
	 * Subclasses decide how the count combines with the base address; any scaling by element size
	 * has to happen here, because apply passes the raw value.
	 */
	protected abstract IAddress applyToAddress(IAddress address, long value) throws AddressFormatException;
}
