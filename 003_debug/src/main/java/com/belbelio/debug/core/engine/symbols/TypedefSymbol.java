package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypedefSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents a typedef symbol. On construction, a typedef symbol is
 * given a name and a referenced type. This type may be either a base type, a
 * qualified type, another typedef type, or any other type
 */
public class TypedefSymbol extends QualifiedTypeSymbol implements ITypedefSymbol {
	/**
	 * qualifiedType is the referenced type, which may itself be another typedef. Kind 32 ranks as
	 * DWARF in SymbolQuality.
	 */
	TypedefSymbol(final IScopeSymbol parent, final String name, final ITypeSymbol qualifiedType) throws DebugException {
		super(parent, name, qualifiedType);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.TYPEDEF;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#asTypedefSymbol()
     */
    @Override
    public ITypedefSymbol asTypedefSymbol() {
        // Returns this so callers can use ITypedefSymbol without a cast.
        return this;
    }
}
