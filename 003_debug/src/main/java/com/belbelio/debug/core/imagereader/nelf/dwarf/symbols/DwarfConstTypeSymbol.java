/*
 * Represents a const-qualified type in the DWARF symbol tree. It relies on the qualified-type base
 * for everything except reporting its kind, answering true to isConst and returning itself when
 * viewed as a const type.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IConstTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

  public class DwarfConstTypeSymbol extends AbstractQualifiedTypeSymbol
                                    implements IConstTypeSymbol
  {        
    /**
     * Package-private, so only code in this package creates const type symbols; the parent scope
     * goes straight to the base.
     */
    DwarfConstTypeSymbol(IScopeSymbol parent) throws DebugException
    {
      super(parent);
    }
    
    @Override
    public int getKind() throws SymbolException
    {
      // symbol kind: const type
      return SymbolKinds.CONST_TYPE;
    }

    @Override
    public boolean isConst()
    {
      return true;
    }
    
    @Override
    public IConstTypeSymbol asConstTypeSymbol()
    {
      return this;
    }
    
  }
