package com.belbelio.debug.core.imagereader.nelf.dwarf.demand;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;

/**
 * Unresolved symbol. This is a generic symbol that has not yet been resolved to a concrete symbol.
 */
class UnresolvedSymbol extends AbstractUnresolvedSymbol<ISymbol>
{
  /**
   * Generic placeholder for a reference property whose target is not yet loaded. The holder and
   * the property say where the real symbol goes.
   */
  private final SymbolPropertyKey<ISymbol> property;
  private final ISymbol symbol;

  /**
   * Create unresolved symbol that will be connected to the referenced symbol at the specified offset.
   *
   * @param parser DWARF parser.
   * @param symbol Symbol holding the reference.
   * @param property Property to fix up once resolved.
   * @param offset Offset in DWARF data.
   */
  UnresolvedSymbol(DwarfDemandLoadParser parser, ISymbol symbol, SymbolPropertyKey<ISymbol> property, long offset)
  {
    super(offset, parser);
    this.property = property;
    this.symbol = symbol;
  }

  @Override
  public String toString()
  {
    return("Unresolved DWARF symbol(property=" + this.property + " offset=0x" + Long.toHexString(this.offset) + ")");
  }

  @Override
  protected void fixupReference(ISymbol referencedSymbol)  throws DebugException
  {
    // Overwrites the placeholder on the holding symbol with the loaded target.
    this.symbol.getProperties().setProperty(this.property, referencedSymbol);
  }

  @Override
  protected ISymbol fixUpType(ISymbol s)  throws DebugException
  {
    // No conversion is needed, since any symbol kind can fill an ISymbol property.
    return s;
  }
}
