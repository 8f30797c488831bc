/*
 * Wraps a function, inlined function or code object as a block symbol, adding a return type, an
 * external flag and a breakpoint expression. The constructor decides the return type and the flag
 * by symbol kind.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.types.ITypeSymbol;

import java.util.Collection;
import java.util.Collections;

public class FunctionSymbol extends BlockSymbol implements IFunctionSymbol {
	/**
	 * Set only for functions and inlined functions whose symbol has a type; null otherwise.
	 */
	ITypeSymbol returnType = null;
	private final boolean external;
	
	FunctionSymbol (DebugServiceProxy proxy, ISymbolContext context, 
			final ISymbol function) throws DebugException {
		super (proxy, context, function.asAddressRangeScopeSymbol ());
		
		switch (function.getKind ()) {
			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
				if (function.asFunctionSymbol ().hasType ()) {
					this.returnType = SymbolFactory.createTypeSymbol (proxy, context, 
							function.asFunctionSymbol ().getType ());
				}
				ISymbolProperties props = function.getProperties ();
				// External unless the properties explicitly carry an external value of false; a
				// missing flag counts as external.
				this.external = !props.hasExternal () || props.getExternal ();
				break;
				
			case SymbolKinds.CODE_OBJECT:
				// External unless the parent symbol is of kind 56
				this.returnType = null;
				this.external = (function.getParentSymbol ().getKind () != SymbolKinds.FILE);
				break;
				
			default:
				// Any other kind counts as external and has no return type.
				this.external = true;
				break;
		}
	}
	
	@Override
	public String getBreakpointExpression () {
		try {
			ISymbol symbol = getSymbol ();
			ISymbolProperties properties = symbol.getProperties ();
			StringBuilder builder = new StringBuilder ();
			
			// Only an explicitly non-external symbol is qualified by its file: with a file parent
			// the result has the form "path"::longName, the path as rendered by PathString;
			// without one, or for external symbols, it is just the long name. A DebugException
			// yields null.
			if ((properties.hasExternal ()) && (!properties.getExternal ())) {
				ISymbol file = symbol.findParentSymbol (SymbolFilterFactory.FILE_FILTER);
	
				if (file != null) {
					builder.append ('"');
					builder.append (new PathString (file.getName ()).toString ());
					builder.append ('"');
					builder.append (':');
					builder.append (':');
				}
			}
			
			builder.append (getLongName ());
			return builder.toString ();
		} 
		catch (DebugException exception) {
			return null;
		}
	}
	
	@Override
	public boolean isExternal () {
		return this.external;
	}
	
	public ITypeSymbol getReturnType () {
		return this.returnType;
	}
	
	public Collection<IVariableSymbol> listParameters () {
		return Collections.emptyList ();
	}
	
	@Override
	public boolean isFunctionSymbol () {
		return true;
	}
	
	@Override
	public IFunctionSymbol asFunctionSymbol () {
		return this;
	}
	
	@Override
	public String toString () {
		return new StringBuilder ("Function ").append (super.toString ()).toString ();
	}
}
