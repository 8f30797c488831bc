/*
 * A placeholder parameter symbol that the demand-load parser stores in a holder symbol's property
 * when the referenced DWARF offset is not yet in its symbol map. Every IParameterSymbol and
 * ISymbol accessor here forwards to whatever the inherited resolveSymbol() returns, so using the
 * placeholder is what brings the real symbol in. The two hooks tell the base class how to treat
 * the symbol it finds: fixUpType narrows it to a parameter symbol, and fixupReference writes it
 * back into the holder's property so later reads skip the placeholder.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.demand;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ICurrentExecutionContextSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICurrentVmidSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFriendSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.symbols.Visibility;

import java.util.List;

/**
 * Unresolved parameter symbol. This is a symbol that has not yet been resolved to a concrete symbol.
 */
class UnresolvedParameterSymbol extends AbstractUnresolvedSymbol<IParameterSymbol> implements IParameterSymbol
{
  /**
   * The symbol whose property currently holds this placeholder; it is the one rewritten when the
   * reference is fixed up.
   */
  private final ISymbol symbol;
  /**
   * Key under which the parser stored this placeholder on the holder; fixupReference overwrites
   * the value under this same key.
   */
  private final SymbolPropertyKey<IParameterSymbol> property;

  /**
   * Create unresolved parameter symbol that will be connected to the referenced symbol at the specified offset.
   *
   * @param symbol Symbol holding the reference.
   * @param property Property to fix up once resolved.
   * @param offset Offset in DWARF data.
   * @param parser DWARF parser.
   */
  UnresolvedParameterSymbol(ISymbol symbol, SymbolPropertyKey<IParameterSymbol> property, long offset, DwarfDemandLoadParser parser)
  {
    // The offset is the reference value that setReferenceParameterProperty could not find in
    // symbolMap, so it is the key the real symbol will have once loaded.
    super(offset, parser);
    this.property = property;
    this.symbol = symbol;
  }

  @Override
  protected void fixupReference(IParameterSymbol referencedSymbol) throws DebugException
  {
    // Replaces this placeholder with the concrete parameter symbol under the same key, so the
    // holder's property no longer routes through this object.
    this.symbol.getProperties().setProperty(this.property, referencedSymbol);
  }

  @Override
  protected IParameterSymbol fixUpType(ISymbol s) throws DebugException
  {
    // Narrows the generic symbol at the offset to its parameter view, matching the
    // asParameterSymbol call the parser makes when the referenced symbol is already loaded.
    return s.asParameterSymbol();
  }

  @Override
  public boolean hasType() throws DebugException
  {
    // Like every accessor below, this forwards to the resolved symbol, so the first call on any of
    // them goes through resolution of the stored offset.
    return resolveSymbol().hasType();
  }

  @Override
  public ITypeSymbol getType() throws DebugException
  {
    return resolveSymbol().getType();
  }

  @Override
  public void setType(ITypeSymbol type) throws DebugException
  {
    // Setters forward too, so the change lands on the resolved symbol and not on this placeholder,
    // which keeps no state of its own beyond the holder and key.
    resolveSymbol().setType(type);
  }

  @Override
  public IExpressionValue getLocation(ISymbolContext context, ITypeSymbol type) throws DebugException
  {
    return resolveSymbol().getLocation(context, type);
  }

  @Override
  public void setLocation(ILocationDescription location) throws DebugException
  {
    resolveSymbol().setLocation(location);
  }
  
  @Override
  public boolean hasLocation() throws DebugException
  {
    return resolveSymbol().hasLocation();
  }
  
  @Override
  public boolean getThis() throws DebugException
  {
    return resolveSymbol().getThis();
  }
  
  @Override
  public void setThis(boolean flag) throws DebugException
  {
    resolveSymbol().setThis(flag);
  }
  
  @Override
  public boolean hasDefinitions() throws DebugException
  {
    return resolveSymbol().hasDefinitions();
  }

  /**
   * The list comes from the resolved symbol, so callers that add to it through the placeholder
   * change the concrete symbol's definitions.
   */
  @Override
  public List<ISymbol> getDefinitions() throws DebugException
  {
    return resolveSymbol().getDefinitions();
  }
  
  @Override
  public void setDefinitions(List<ISymbol> symbolList) throws DebugException
  {
    resolveSymbol().setDefinitions(symbolList);
  }
  
  @Override
  public boolean hasExternal() throws DebugException
  {
    return resolveSymbol().hasExternal();
  }
  
  @Override
  public boolean getExternal() throws DebugException
  {
    return resolveSymbol().getExternal();
  }

  @Override
  public void setExternal(boolean value) throws DebugException
  {
    resolveSymbol().setExternal(value);
  }

  @Override
  public boolean hasVisibility() throws DebugException
  {
    return resolveSymbol().hasVisibility();
  }

  @Override
  public Visibility getVisibility() throws DebugException
  {
    return resolveSymbol().getVisibility();
  }

  @Override
  public void setVisibility(Visibility visibility) throws DebugException
  {
    resolveSymbol().setVisibility(visibility);
  }
  
  @Override
  public boolean hasStartScope() throws DebugException
  {
    return resolveSymbol().hasStartScope();
  }

  @Override
  public IAddress getStartScope() throws DebugException
  {
    return resolveSymbol().getStartScope();
  }
  
  @Override
  public void setStartScope(IAddress address) throws DebugException
  {
    resolveSymbol().setStartScope(address);
  }
  
  // #### Convenience methods ####

  @Override
  public ICurrentExecutionContextSymbol asCurrentExecutionContextSymbol() throws DebugException
  {
    // Type checks and conversions also forward, so they answer for the concrete symbol rather than
    // for the placeholder class itself.
    return resolveSymbol().asCurrentExecutionContextSymbol();
  }
  
  @Override
  public ICurrentVmidSymbol asCurrentVmidSymbol() throws DebugException
  {
    return resolveSymbol().asCurrentVmidSymbol();
  }
  
  @Override
  public IFriendSymbol asFriendSymbol() throws DebugException
  {
    return resolveSymbol().asFriendSymbol();
  }
  
  @Override
  public boolean isCurrentExecutionContextSymbol() throws DebugException
  {
    return resolveSymbol().isCurrentExecutionContextSymbol();
  }
  
  @Override
  public boolean isCurrentVmidSymbol() throws DebugException
  {
    return resolveSymbol().isCurrentVmidSymbol();
  }
  
  @Override
  public boolean isFriendSymbol() throws DebugException
  {
    return resolveSymbol().isFriendSymbol();
  }
}
