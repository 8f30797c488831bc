/*
 * Common view of a service-layer symbol: several name forms plus paired is and as methods for each
 * symbol kind. Callers test the is method first; in AbstractSymbol an as method for a kind the
 * object is not throws ClassCastException.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.service.symbols.types.ITypeSymbol;

public abstract interface IDebugSymbol {
	
	public abstract String getShortName ();
	
	public abstract String getLongName ();
	
	public abstract String getDisplayName ();
	
	public abstract String getUnmangledName ();
	
	public abstract boolean isBlockSymbol ();
	
	public abstract boolean isCompilationUnitSymbol ();
	
	public abstract boolean isFunctionSymbol ();
	
	public abstract boolean isImageSymbol ();
	
	public abstract boolean isScopeSymbol ();
	
	public abstract boolean isTypeSymbol ();
	
	public abstract boolean isVariableSymbol ();	

	public abstract IBlockSymbol asBlockSymbol ();

	public abstract ICompilationUnitSymbol asCompilationUnitSymbol ();
	
	public abstract IFunctionSymbol asFunctionSymbol ();

	public abstract IImageSymbol asImageSymbol ();
	
	public abstract IScopeSymbol asScopeSymbol ();
	
	public abstract ITypeSymbol asTypeSymbol ();

	public abstract IVariableSymbol asVariableSymbol ();
	
}
