package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * This is a variable with an optional type and location. Kind 14 is outside SymbolQuality's ELF
 * kinds, so variables rank as DWARF.
 */
public class VariableSymbol extends Symbol implements IVariableSymbol {

	/**
	 * @param parent
	 * @param name
	 * @param type the variable type, ignored if null
	 * @param location the variable location, ignored if null
	 * @throws DebugException
	 */
	VariableSymbol(final IScopeSymbol parent, final String name, final ITypeSymbol type, final ILocationDescription location) throws DebugException {
		super(parent, name);
		// The setters are skipped for null, so a null type or location leaves that property unset.
		if(type != null){
		    this.setType(type);
		}
		if(location != null){
		    this.setLocation(location);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
	 */
	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.VARIABLE;
	}
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#asVariableSymbol()
     */
    @Override
    public IVariableSymbol asVariableSymbol() {
        // Returns this so callers can use IVariableSymbol without a cast.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#isVariableSymbol()
     */
    @Override
    public boolean isVariableSymbol() {
        return true;
    }
}
