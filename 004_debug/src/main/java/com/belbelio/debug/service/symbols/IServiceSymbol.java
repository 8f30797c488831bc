/*
 * Describes a plain service symbol by name, address, size in bits and a kind that is either CODE
 * or DATA.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * Interface definition for service symbols. 
 * 
 */
public interface IServiceSymbol {
	public enum SymbolKind {
		CODE,
		DATA,
	}
	
	public abstract String getName ();
	public abstract IAddress getAddress ();
	public abstract SymbolKind getKind ();
	public abstract long getSizeInBits ();
}
