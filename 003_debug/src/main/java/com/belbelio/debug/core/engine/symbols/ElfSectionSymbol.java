/*
 * Models an ELF section as a scope covering address ranges, adding only the section kind code and
 * a method that narrows it to IElfSectionSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IElfSectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * this class represents an ELF section.
 */
public class ElfSectionSymbol extends AddressRangeScopeSymbol implements IElfSectionSymbol {

	/**
	 * The parent, name and address ranges are passed unchanged to AddressRangeScopeSymbol.
	 */
	ElfSectionSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException {
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.ELF_SECTION;
	}

	@Override
	public IElfSectionSymbol asElfSectionSymbol() {
		return this;
	}
}
