package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressToSymbolMap;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;

import java.util.List;

/**
 * An abstract base implementation for any {@link IAddressRangeScopeSymbol} object.
 * 
 */
public abstract class AddressRangeScopeSymbol extends ScopeSymbol implements IAddressRangeScopeSymbol {

	/**
	 * Constructor.
	 * @param parent the parent for this symbol.
	 * @param name the name for this symbol.
	 * @param addressRanges the address ranges for this symbol.
	 * 
	 * @throws DebugException on failure
	 */
	AddressRangeScopeSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException {
		super(parent, name);
		
		// With null or empty ranges the symbol is never added to the address map, so address
		// lookups can never return it.
		if (addressRanges != null && !addressRanges.isEmpty()) {
			// This check is a virtual call made during construction, so a subclass override runs
			// before that subclass's own fields are initialised.
			if (isAddressRangeScopeSymbol()) {
				IAddressToSymbolMap addressMap = getAddressToSymbolMap();
				
				// set the property ranges to ensure they are included in the symbol's properties.
				getProperties().setRanges(addressRanges);
				
				// add the symbol to the address map.
				addressMap.add(asAddressRangeScopeSymbol()); 
			}
		}
	}

	@Override
	public IAddressRangeScopeSymbol asAddressRangeScopeSymbol() {
		return this;
	}
	
	@Override
	public boolean isAddressRangeScopeSymbol() {
		return true;
	}

	@Override
	public IAddressRangeSymbol asAddressRangeSymbol() {
		return this;
	}

	@Override
	public boolean isAddressRangeSymbol() {
		return true;
	}

}
