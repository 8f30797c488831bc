/*
 * Wraps a core compilation unit, keeping its producer string and a source file name registered
 * with the source location table of the symbol context. Both are read once in the constructor.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

import java.util.ArrayList;
import java.util.List;

public class CompilationUnitSymbol extends AbstractScopeSymbol implements ICompilationUnitSymbol {
	private final String producer;
	private final ISourceFileName filename;
	
	CompilationUnitSymbol (DebugServiceProxy proxy, ISymbolContext symbolCtx, 
			final com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol unit) throws DebugException {
		super (proxy, symbolCtx, unit);
		// Null when the unit carries no producer information.
		this.producer = unit.hasProducer () ? unit.getProducer () : null;
		this.filename = getFileName ();
	}

	@Override
	public String getProducerInformation () {
		return this.producer;
	}
	
	@Override
	public ISourceFileName getSourceFileName () {
		return this.filename;
	}
	
	@Override
	public boolean isCompilationUnitSymbol () {
		return true;
	}
	
	@Override
	public ICompilationUnitSymbol asCompilationUnitSymbol () {
		return this;
	}
	
	/**
	 * Builds the name from the short name followed, when present, by the compilation directory,
	 * then registers it under the enclosing image and keeps whatever addSourceFile returns. Relies
	 * on super having set the name helper, since getShortName reads it; a failed name lookup adds
	 * a null component.
	 */
	private ISourceFileName getFileName () throws DebugException {
		com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol compilationUnitSymbol = 
				getSymbol ().asCompilationUnitSymbol ();
		List<String> components = new ArrayList<String> (2);
		components.add (getShortName ());
		
		if (compilationUnitSymbol.hasCompilationDirectory ()) {
			components.add (compilationUnitSymbol.getCompilationDirectory ());
		}
		
		ISourceFileName name = new SourceFileName (components);
		return getSymbolContext ().getSourceLocationTable ().addSourceFile (
				getSymbol ().findParentSymbol (SymbolFilterFactory.IMAGE_FILTER).asImageSymbol (), name);
	}
}
