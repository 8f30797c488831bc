/*
 * Wraps a core scope symbol for the service layer and lists the types, variables and functions
 * that belong to it. Each list method asks the shared symbol table for symbols in a scope through
 * a filter, then converts each hit with SymbolFactory, dropping null results for types and
 * variables. The enclosing image is looked up once in the constructor and cached, so getImage
 * needs no further table access.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.types.ITypeSymbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class AbstractScopeSymbol extends AbstractSymbol implements IScopeSymbol {
	/**
	 * Cached wrapper of the nearest image ancestor; null when the wrapped symbol is null.
	 */
	private final IImageSymbol image;
	
	AbstractScopeSymbol (DebugServiceProxy proxy, ISymbolContext symbolCtx, 
			final com.belbelio.debug.core.interfaces.symbols.IScopeSymbol scope) throws DebugException {
		super (proxy, symbolCtx, scope);
		// Must run after super, because getImageSymbol reads the symbol, proxy and context that
		// super assigns.
		this.image = getImageSymbol ();
	}
	
	@Override
	public boolean isScopeSymbol () {
		return true;
	}
	
	@Override
	public IScopeSymbol asScopeSymbol () {
		return this;
	}
	
	@Override
	public IImageSymbol getImage () {
		return this.image;
	}
	
	protected Collection<ITypeSymbol> listTypeSymbols (boolean inParentScope) 
			throws DebugException {
		List<ITypeSymbol> symbols = new ArrayList<ITypeSymbol> ();
		
		for (ISymbol symbol : getSymbolContext ().getSymbolTable ().findSymbolsInScope (
				getSymbol ().asScopeSymbol (), SymbolFilterFactory.ALL_TYPES_FILTER)) {
			ITypeSymbol sym = SymbolFactory.createTypeSymbol (getProxy (), getSymbolContext (), symbol);
			
			if (sym != null) {
				symbols.add (sym);
			}
		}
		
		return symbols;
	}
	
	/**
	 * Variables are built against the given execution context rather than the symbol context.
	 */
	protected Collection<IVariableSymbol> listVariableSymbols (IExecutionContext executionContext, boolean inParentScope) 
			throws DebugException {
		List<IVariableSymbol> symbols = new ArrayList<IVariableSymbol> ();
		
		for (ISymbol symbol : getSymbolContext ().getSymbolTable ().findSymbolsInScope (
				getSymbol ().asScopeSymbol (), SymbolFilterFactory.VARIABLE_FILTER)) {
			IVariableSymbol sym = SymbolFactory.createVariableSymbol (getProxy (), executionContext, 
					symbol, true, true, null);
			
			if (sym != null) {
				symbols.add (sym);
			}
		}
		
		return symbols;
	}
	
	/**
	 * Functions are searched across the whole enclosing image, not only this scope: a code object
	 * is kept when the start of its first range falls inside any of this scope's ranges. For
	 * example, with one scope range from 0x1000 to 0x2000, a code object whose first range starts
	 * at 0x1800 is added, while one starting at 0x3000 is not.
	 */
	protected Collection<IFunctionSymbol> listFunctionSymbols (boolean inParentScope) 
			throws DebugException {
		List<IFunctionSymbol> symbols = new ArrayList<IFunctionSymbol> ();
		ISymbolProperties props = getSymbol ().getProperties ();
		
		// A scope without ranges can contain no code object start, so an empty immutable list is
		// returned.
		if (!props.hasRanges ()) {
			return Collections.emptyList ();
		}
		
		com.belbelio.debug.core.interfaces.symbols.IImageSymbol image = getSymbol ().findParentSymbol (
				SymbolFilterFactory.IMAGE_FILTER).asImageSymbol ();
		List<IAddressRange> ranges = props.getRanges ();
		
		for (ISymbol symbol : getSymbolContext ().getSymbolTable ().findSymbolsInScope (image, 
				SymbolFilterFactory.CODE_OBJECT_FILTER)) {
			// Code objects without ranges have no base address and are skipped.
			if (symbol.asCodeObjectSymbol ().hasRanges ()) {
				IAddress base = symbol.asCodeObjectSymbol ().getRanges ().get (0).getStart ();
				boolean add = false;
				
				for (IAddressRange range : ranges) {
					if (range.contains (base)) {
						add = true;
					}
				}
				
				if (add) {
					symbols.add (SymbolFactory.createFunctionSymbol (getProxy (), getSymbolContext (), symbol));
				}
			}
		}
		
		return symbols;
	}

	/**
	 * Returns null for a missing symbol; otherwise wraps the ancestor found with IMAGE_FILTER.
	 */
	private IImageSymbol getImageSymbol () throws DebugException {
		if (getSymbol () == null) {
			return null;
		}
		
		com.belbelio.debug.core.interfaces.symbols.ISymbol image = getSymbol ().findParentSymbol (
				SymbolFilterFactory.IMAGE_FILTER);
		return SymbolFactory.createImageSymbol (getProxy (), getSymbolContext (), image.asImageSymbol ());
	}
}
