/*
 * Wraps another type as a packed qualifier layer on top of QualifiedTypeSymbol, which receives the
 * wrapped type. It reports the PACKED_TYPE kind and answers isPacked and the packed view with
 * itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IPackedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class PackedTypeSymbol extends QualifiedTypeSymbol implements IPackedTypeSymbol
{

	PackedTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol typeSymbol)
			throws DebugException
		{
			super(parent, name, typeSymbol);
		}

		@Override
		public int getKind() throws SymbolException
		{
			return SymbolKinds.PACKED_TYPE;
		}

		@Override
		public boolean isPacked() throws DebugException
		{
			// The only qualifier flag this class sets; the others keep whatever
			// QualifiedTypeSymbol answers.
			return true;
		}

		@Override
		public IPackedTypeSymbol asPackedTypeSymbol()
		{
			return this;
		}
}
