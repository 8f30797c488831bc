package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVolatileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents a volatile type symbol. On construction, a volatile
 * type symbol is given a name and a referenced type. This type may be either a base
 * type, a qualified type, a typedef type, or any other type
 */
public class VolatileTypeSymbol extends QualifiedTypeSymbol implements IVolatileTypeSymbol {
    /**
     * Create new volatile type
     * 
     * @param parent
     * @param name
     * @param qualifiedType
     *            The referenced type
     * @throws DebugException
     */
    public VolatileTypeSymbol(final IScopeSymbol parent, final String name, final ITypeSymbol qualifiedType) throws DebugException {
        // qualifiedType is the type being made volatile, and it may already carry other
        // qualifiers. The constructor is public, unlike most symbol constructors in this package.
        super(parent, name, qualifiedType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ITypeSymbol#isVolatile()
     */
    @Override
    public boolean isVolatile() throws DebugException {
        // Overrides TypeSymbol's default of false. This is the only qualifier this class reports.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        // Kind 40 is outside SymbolQuality's ELF kinds, so it ranks as DWARF.
        return SymbolKinds.VOLATILE_TYPE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#asVolatileTypeSymbol()
     */
    @Override
    public IVolatileTypeSymbol asVolatileTypeSymbol() {
        return this;
    }
}
