package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ILabelSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Scope symbol over address ranges. It adds only its kind code and the label cast and test.
 */
public class LabelSymbol extends AddressRangeScopeSymbol implements ILabelSymbol
{

	LabelSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
	{
		super(parent, name, addressRanges);
	}

	/**
	 * Kind 48 identifies labels to code that compares getKind().
	 */
	@Override
	public int getKind() throws SymbolException
	{
		return SymbolKinds.LABEL;
	}

	@Override
	public ILabelSymbol asLabelSymbol()
	{
		return this;
	}

	@Override
	public boolean isLabelSymbol()
	{
		return true;
	}

}
