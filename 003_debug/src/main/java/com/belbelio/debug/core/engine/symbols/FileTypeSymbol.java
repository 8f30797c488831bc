/*
 * Models a file type as a derived type built on a base type; it reports its kind and answers the
 * file-type checks.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IFileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class FileTypeSymbol extends DerivedTypeSymbol implements IFileTypeSymbol {

	FileTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType) throws DebugException {
		// No size is ever given here, so DerivedTypeSymbol leaves the container size unset.
		super(parent, name, baseType, null);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.FILE_TYPE;
	}

	@Override
	public boolean isFileTypeSymbol() {
		return true;
	}

	@Override
	public IFileTypeSymbol asFileTypeSymbol() {
		return this;
	}

}
