package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Scope symbol over address ranges with its own kind code. The object cast and test refer to
 * itself.
 */
public class ObjectSymbol extends AddressRangeScopeSymbol implements IObjectSymbol
{

	ObjectSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
	{
		super(parent, name, addressRanges);
	}

	/**
	 * Kind 51 keeps objects apart from other address-range scopes such as labels (48).
	 */
	@Override
	public int getKind() throws SymbolException
	{
		return SymbolKinds.OBJECT;
	}

	@Override
	public IObjectSymbol asObjectSymbol()
	{
		return this;
	}

	@Override
	public boolean isObjectSymbol()
	{
		return true;
	}
}
