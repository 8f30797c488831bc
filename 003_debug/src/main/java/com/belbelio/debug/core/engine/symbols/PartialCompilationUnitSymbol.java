/*
 * Reuses all of CompilationUnitSymbol, including its address ranges, and changes only the reported
 * kind to PARTIAL_UNIT.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

public class PartialCompilationUnitSymbol extends CompilationUnitSymbol implements ICompilationUnitSymbol {

	PartialCompilationUnitSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
	{
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException 
	{
		// Any is* or as* query not overridden here answers as it would for a full compilation
		// unit, so callers must use the kind to tell the two apart.
		return SymbolKinds.PARTIAL_UNIT;
	}
}
