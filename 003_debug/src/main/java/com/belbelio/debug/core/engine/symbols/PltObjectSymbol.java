package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IPltObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Address-range scope whose kind code is the only negative one among these classes.
 */
public class PltObjectSymbol extends AddressRangeScopeSymbol
		implements IPltObjectSymbol {

	PltObjectSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		super(parent, name, addressRanges);
	}

	/**
	 * The negative value keeps it apart from the positive kinds used by the other symbols.
	 */
	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.PLT_OBJECT;
	}

	@Override
	public IPltObjectSymbol asPltObjectSymbol() {
		return this;
	}

	@Override
	public boolean isPltObjectSymbol() {
		return true;
	}
}
