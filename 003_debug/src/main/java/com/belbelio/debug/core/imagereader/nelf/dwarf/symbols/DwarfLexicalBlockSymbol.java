/*
 * Models a DWARF lexical block: a scope with child symbols, one address range and an optional list
 * of definitions. Although the constructor and setRanges take a list, only its first range is
 * kept. The base address and the ranges property are both derived from that single range, so they
 * are present or absent together. Properties are served by a self-contained switch over
 * BASE_ADDRESS, DEFINITIONS and RANGES that does not fall back to the superclass for other keys.
 * Imported modules are found by filtering the children by kind.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractSymbolWithChildren;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILexicalBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DwarfLexicalBlockSymbol extends AbstractSymbolWithChildren
                                     implements ILexicalBlockSymbol
{    
  // filter for child symbols of the imported module kind
  static final ISymbolFilter IMPORTED_MODULE_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.IMPORTED_MODULE);

  /**
   * Single range backing both the base address (its start) and the RANGES property; null means
   * neither is set.
   */
  private IAddressRange range;
  /**
   * Stored as given, without copying; null means no definitions are set.
   */
  private List<ISymbol> definitions;
  
  public DwarfLexicalBlockSymbol(IScopeSymbol parent, List<IAddressRange> ranges) throws DebugException
  {
    // The full list goes to the base class while only its first element is kept here; an empty
    // non-null list makes get(0) throw IndexOutOfBoundsException.
    super(parent, ranges);
    
    if (ranges != null)
      range = ranges.get(0);
    else
      range = null;
    
    definitions = null;
  }
  
  @Override
  public int getKind() throws SymbolException
  {
    // symbol kind: lexical block
    return SymbolKinds.LEXICAL_BLOCK;
  }

  @Override
  public boolean isLexicalBlockSymbol()
  {
    return true;
  }

  @Override
  public boolean isAddressRangeScopeSymbol()
  {
    return true;
  }

  @Override
  public IAddressRangeScopeSymbol asAddressRangeScopeSymbol()
  {
    return this;
  }
  
  @Override
  public <T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException
  {
    if (key == SymbolProperties.BASE_ADDRESS)
      return hasBaseAddress();
    if (key == SymbolProperties.DEFINITIONS)
      return hasDefinitions();
    if (key == SymbolProperties.RANGES)
      return hasRanges();
    
    // Any other key reports false here rather than being passed to the superclass.
    return false;
  }

  @Override
  public List<SymbolPropertyKey<?>> getPropertyKeys()
  {
    // Starts from an empty list rather than the superclass keys, so at most these three keys are
    // listed.
    List<SymbolPropertyKey<?>> propKeys = new ArrayList<SymbolPropertyKey<?>>();
    try
    {
      if (hasBaseAddress() == true)
        propKeys.add(SymbolProperties.BASE_ADDRESS);
          
      if (hasRanges() == true)
        propKeys.add(SymbolProperties.RANGES);
      
      if (hasDefinitions())
        propKeys.add(SymbolProperties.DEFINITIONS);
    }
    catch (DebugException cause)
    {
    }
    return propKeys;
  }

  @Override
  public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException
  {
    if (key == SymbolProperties.BASE_ADDRESS)
    {
      // the base address comes from the range and is not removed on its own
    }
    else if (key == SymbolProperties.DEFINITIONS)
    {
      definitions = null;
    }
    else if (key == SymbolProperties.RANGES)
    {
      // Clearing the range also clears the base address, since both presence checks test this same
      // field.
      range = null;
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException
  {
    if (key == SymbolProperties.BASE_ADDRESS)
      return (T)getBaseAddress();
    if (key == SymbolProperties.DEFINITIONS)
      return (T)getDefinitions();
    if (key == SymbolProperties.RANGES)
      return (T)getRanges();

    // Unknown keys throw instead of delegating, in the same way as setProperty.
    throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(new Object[]{key}));
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(SymbolPropertyKey<T> key, T t) throws DebugException, PropertyException
  {
    if (key == SymbolProperties.BASE_ADDRESS)
    {
      setBaseAddress((IAddress)t);
    }
    else if (key == SymbolProperties.DEFINITIONS)
    {
      setDefinitions((List<ISymbol>)t);
    }
    else if (key == SymbolProperties.RANGES)
    {
      setRanges((List<IAddressRange>)t);
    }
    else
    {
      throw new PropertyException(Messages.PROPERTY_CANNOT_BE_SET.format(new Object[]{key}));
    }
  }

  /**
   * Base address and ranges share one field, so they count together: a range plus definitions
   * gives 3, a range alone gives 2, definitions alone give 1, and neither gives 0.
   */
  public int size()
  {
    int count = 0;
    try
    {
      if (hasBaseAddress())
        count++;
  
      if (hasDefinitions())
        count++;
      
      if (hasRanges())
        count++;
    }
    catch (DebugException cause)
    {
    }

    return count;
  }

  @Override
  public IAddress getBaseAddress() throws DebugException
  {
    // The base address is the start of the stored range; the superclass is consulted only when no
    // range exists.
    if (hasBaseAddress())
      return range.getStart();    
    return super.getBaseAddress();
  }

  @Override
  public List<ISymbol> getDefinitions() throws DebugException
  {
    if (hasDefinitions())
      return definitions;
    return super.getDefinitions();
  }

  @Override
  public List<IAddressRange> getRanges() throws DebugException
  {
    // Returns an unmodifiable one-element list wrapping the stored range; any other ranges from
    // the original list are not kept.
    if (hasRanges())
      return Collections.singletonList(range);
    return super.getRanges();
  }

  @Override
  public boolean hasBaseAddress() throws DebugException
  {
    if (range != null)
      return true;
    
    return false;
  }

  @Override
  public boolean hasDefinitions() throws DebugException
  {
    if (definitions != null)
      return true;
    
    return false;
  }
  
  @Override
  public boolean hasRanges() throws DebugException
  {
    if (range != null)
      return true;
    
    return false;
  }
  
  @Override
  public void setBaseAddress(IAddress address) throws DebugException
  {
    // Only fills an empty slot: a zero-length range starting at the address is created, and an
    // existing range keeps its own start unchanged.
    if (range == null)
      range = AddressRangeFactory.getAddressRange(address, 0L);
  }

  @Override
  public void setDefinitions(List<ISymbol> definitions) throws DebugException
  {
    this.definitions = definitions;
  }

  @Override
  public void setRanges(List<IAddressRange> ranges) throws DebugException
  {
    // Only the first element is kept; an empty list throws IndexOutOfBoundsException and a null
    // list throws NullPointerException.
    range = ranges.get(0);
  }

  @Override
  public String toString()
  {
    return super.toString();
  }
  
  @Override
  public ILexicalBlockSymbol asLexicalBlockSymbol()
  {
    return this;
  }

  @Override
  public List<ISymbol> listImportedModuleSymbols() throws DebugException
  {
    // Uses the child search of AbstractSymbolWithChildren with the kind filter declared above.
    return findChildSymbols(IMPORTED_MODULE_FILTER);
  }

}
