/*
 * A scope symbol covering address ranges, with a base address and the compilation unit it belongs
 * to.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

import java.util.Collection;

public abstract interface IBlockSymbol extends IScopeSymbol {
	
	public abstract IAddress getBaseAddress ();
	
	public abstract Collection<IAddressRange> getAddressRanges ();
	
	public abstract ICompilationUnitSymbol getCompilationUnit ();
	
}
