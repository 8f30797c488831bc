/*
 * Holds the state that every service-layer symbol wrapper shares: the proxy, the symbol context,
 * the wrapped core symbol, a name helper and the unmangled name computed once at construction.
 * Name getters delegate to the helper and turn a DebugException into null. The is and as methods
 * default to false and to throwing ClassCastException; each subclass overrides the pair for the
 * kinds it represents, so callers should test isX before calling asX.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.INameMangler;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.types.ITypeSymbol;
import com.belbelio.debug.service.variables.names.IValueName;
import com.belbelio.debug.service.variables.names.SimpleName;

public abstract class AbstractSymbol implements IDebugSymbol {
	private final DebugServiceProxy proxy;
	private final ISymbolContext context;
	private final ISymbol symbol;
	private final IValueName name;
	private final String unmangledName;
	
	protected AbstractSymbol (DebugServiceProxy proxy, ISymbolContext symbolCtx, ISymbol symbol) 
			throws DebugException {
		this.proxy = proxy;
		this.context = symbolCtx;
		this.symbol = symbol;
		this.name = new SimpleName (symbol);
		// Runs last because unmangle reads the symbol and the symbol context assigned above.
		this.unmangledName = unmangle ();
	}
	
	@Override
	public String getShortName () {
		try {
			return this.name.getShortName ();
		} 
		catch (DebugException exception) {
			return null;
		}
	}
	
	@Override
	public String getLongName () {
		try {
			return this.name.getLongName ();
		} 
		catch (DebugException exception) {
			return null;
		}
	}
	
	@Override
	public String getDisplayName () {
		try {
			return this.name.getDisplayName ();
		} 
		catch (DebugException exception) {
			return null;
		}
	}
	
	@Override
	public String getUnmangledName () {
		return this.unmangledName;
	}
	
	@Override
	public boolean isBlockSymbol () {
		return false;
	}
	
	@Override
	public boolean isCompilationUnitSymbol () {
		return false;
	}
	
	@Override
	public boolean isFunctionSymbol () {
		return false;
	}
	
	@Override
	public boolean isImageSymbol () {
		return false;
	}
	
	@Override
	public boolean isScopeSymbol () {
		return false;
	}
	
	@Override
	public boolean isTypeSymbol () {
		return false;
	}
	
	@Override
	public boolean isVariableSymbol () {
		return false;
	}
	
	/**
	 * Default for kinds this object does not represent; a subclass that returns true from the
	 * matching is method overrides this.
	 */
	@Override
	public IBlockSymbol asBlockSymbol () {
		throw new ClassCastException ();
	}
	
	@Override
	public ICompilationUnitSymbol asCompilationUnitSymbol () {
		throw new ClassCastException ();
	}
	
	@Override
	public IFunctionSymbol asFunctionSymbol () {
		throw new ClassCastException ();
	}
	
	@Override
	public IImageSymbol asImageSymbol () {
		throw new ClassCastException ();
	}
	
	@Override
	public IScopeSymbol asScopeSymbol () {
		throw new ClassCastException ();
	}
	
	@Override
	public ITypeSymbol asTypeSymbol () {
		throw new ClassCastException ();
	}
	
	@Override
	public IVariableSymbol asVariableSymbol () {
		throw new ClassCastException ();
	}
	
	@Override
	public String toString () {
		// May return null when the long name cannot be read.
		return getLongName ();
	}
	
	protected DebugServiceProxy getProxy () {
		return this.proxy;
	}
	
	protected ISymbolContext getSymbolContext () {
		return this.context;
	}
	
	protected ISymbol getSymbol () {
		return this.symbol;
	}
	
	/**
	 * Yields null in three cases: no wrapped symbol, the raw name cannot be read, or the mangler
	 * reports the name is not mangled; only a mangled name produces a value.
	 */
	private String unmangle () throws DebugException {
		if (getSymbol () == null) {
			return null;
		}
		
		String name =  null;
		
		try {
			name = getSymbol ().getName ();
		} 
		catch (DebugException exception) {
			return null;
		}
		
		INameMangler mangler = getSymbolContext ().getSymbolTable ().getNameMangler ();
		return mangler.isMangled (name) ? mangler.unmangle (name) : null;
	}
}
