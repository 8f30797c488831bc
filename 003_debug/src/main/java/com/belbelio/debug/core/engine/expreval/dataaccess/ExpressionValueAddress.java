/*
 * An expression value whose data is a fixed address rather than target memory. The constructor
 * wraps the address in a big-endian LocationAddressValue of the given width, and
 * readTypedAsAddress returns the stored address directly instead of converting read bytes.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class ExpressionValueAddress extends ExpressionValue {
	
	private IAddress address;

	public ExpressionValueAddress(ISymbolContext context, ITypeSymbol type, IAddress address,int sizeInBits){
		
		super(context, type, getLocation(address, sizeInBits));
		this.address = address;
	}
	
	
	/**
	 * Static because it must run before the superclass constructor, which needs the finished
	 * location.
	 */
	private static ILocation getLocation(IAddress address, int sizeInBits){
		
		
		return new LocationAddressValue(address, sizeInBits, ByteOrder.BE);
		
	}


	@Override
	public IAddress readTypedAsAddress(IExecutionContext execContext) throws DebugException, TargetException {
	
		return address;
	}
  
	

}
