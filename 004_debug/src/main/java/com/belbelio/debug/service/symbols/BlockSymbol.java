/*
 * Wraps a block-like core symbol, keeping its address ranges and the compilation unit that
 * contains its first address. Ranges are taken from the symbol only for a fixed set of kinds,
 * otherwise an empty list stays; the compilation unit is then found from the first range's start
 * among the loaded symbols. Both values are fixed at construction.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.service.DebugServiceProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class BlockSymbol extends AbstractScopeSymbol implements IBlockSymbol {
	private List<IAddressRange> addressRanges;
	private final ICompilationUnitSymbol compUnit;
	
	BlockSymbol (DebugServiceProxy proxy, ISymbolContext context, 
			final IAddressRangeScopeSymbol block) throws DebugException {
		super (proxy, context, block);
		// Default for kinds outside the switch and for symbols without ranges, so later size
		// checks never see null.
		this.addressRanges = Collections.emptyList ();
		
		// Only these symbol kinds take their address ranges from the symbol
		switch (block.getKind ()) {
			case SymbolKinds.FUNCTION:
			case SymbolKinds.CATCH_BLOCK:
			case SymbolKinds.LEXICAL_BLOCK:
			case SymbolKinds.WITH_STATEMENT:
			case SymbolKinds.CODE_OBJECT:
				if (block.hasRanges ()) {
					this.addressRanges = block.getRanges ();
				}
				break;
				
			default:
				// Do nothing.
				break;
		}
		
		// Must come after the switch, since the lookup reads addressRanges.
		this.compUnit = getCompilationUnitSymbol ();
	}
	
	public Collection<IBlockSymbol> listBlocks () {
		return Collections.emptyList ();
	}
	
	@Override
	public IAddress getBaseAddress () {
		// The start of the first range is taken as the base; null when there are no ranges.
		return this.addressRanges.size () > 0 ? this.addressRanges.get (0).getStart () : null;
	}
	
	@Override
	public Collection<IAddressRange> getAddressRanges () {
		return this.addressRanges;
	}
	
	@Override
	public ICompilationUnitSymbol getCompilationUnit () {
		return this.compUnit;
	}
	
	@Override
	public boolean isBlockSymbol () {
		return true;
	}
	
	@Override
	public IBlockSymbol asBlockSymbol () {
		return this;
	}
	
	private ICompilationUnitSymbol getCompilationUnitSymbol () throws DebugException {
		if (this.addressRanges.size () < 1) {
			return null;
		}
		
		IAddress addr = this.addressRanges.get (0).getStart ();
		List<IAddressRangeSymbol> units = getSymbolContext ().getSymbolTable ().findLoadedSymbolsByAddress (
				addr, SymbolFilterFactory.COMPILATION_UNIT_FILTER);
		
		// When several compilation units match the address, the first one returned by the table is
		// used.
		return units.isEmpty () 
				? null 
				: SymbolFactory.createCompilationUnitSymbol (getProxy (), getSymbolContext (), 
						units.get (0).asCompilationUnitSymbol ());
	}
}
