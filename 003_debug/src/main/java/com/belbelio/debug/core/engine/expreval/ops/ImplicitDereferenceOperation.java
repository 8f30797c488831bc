package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Implicit dereference of a value: the value of the lhs is read as an address in the
 * execution address space, and the result is the memory location at that address,
 * typed as the type the lhs type refers to.
 */
public class ImplicitDereferenceOperation extends NumericOperation
{

	private final IExpressionValue lhs;

	/**
	 * @param lhs the lhs value
	 */
	public ImplicitDereferenceOperation(IExpressionValue lhs)
	{
		this.lhs = lhs;
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws DebugException
	{
		// The target type is the type that the lhs underlying type refers to. Its size is passed
		// as both sizes of the new location.
		ITypeSymbol type = lhs.getTypeSymbol();
		IExpressionValueFactory elf = new ExpressionLocationFactory();
		
		ITypeSymbol targetType = type.getUnderlyingType().getProperties().getType();
		long size = SymbolUtil.getSymbolSize(targetType, context);
		
		IExecutionContext execContext = context.getExecutionContext();
		// The address is built in the execution address space of the current execution context,
		// from the lhs value read as a long.
		IAddressSpace addressSpace = context.getConnection().getExecutionState().getExecutionAddressSpace(execContext);
		
		IAddress addr = context.getConnection().getAddressFactory().createAddress(addressSpace, lhs.readTypedAsLong(execContext));
		// A new ExpressionLocationFactory creates the result, so the factory passed in plays no
		// part.
		return elf.createAddressLocation(context, targetType, size, size, 0L, addr, context.getConnection());
	}
	

}
