/*
 * Represents a DWARF pointer type, adding an optional container size in bits to the derived-type
 * base. The size is held as an expression description and is evaluated against a symbol context
 * only when getContainerSizeInBits is called, so it can depend on target state. Each generic
 * property method handles the CONTAINER_SIZE_IN_BITS key here and passes every other key to
 * AbstractDerivedTypeSymbol, with null marking the size as absent.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractDerivedTypeSymbol;
import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.target.TargetException;

import java.util.List;

public class DwarfPointerTypeSymbol extends AbstractDerivedTypeSymbol
                                    implements IPointerTypeSymbol
{
  /**
   * Unevaluated description of the size; null means the property is absent.
   */
  private IExpressionDescription containerSizeInBits = null;
  
  /**
   * Package-private, so only code in this package creates pointer type symbols.
   */
  DwarfPointerTypeSymbol(IScopeSymbol parent) throws DebugException
  {
    super(parent);
  }
  
  @Override
  public int getKind() throws SymbolException
  {
    // symbol kind: pointer type
    return SymbolKinds.POINTER_TYPE;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException
  {
    // The generic getter returns the unevaluated description itself, not a value;
    // getContainerSizeInBits with a context evaluates it.
    if (key == SymbolProperties.CONTAINER_SIZE_IN_BITS)
    {
      if (hasContainerSizeInBits() == false)
        throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(new Object[]{SymbolProperties.CONTAINER_SIZE_IN_BITS.key}));
      return (T)containerSizeInBits;
    }
    
    return super.getProperty(key);
  }
  
  @Override
  public List<SymbolPropertyKey<?>> getPropertyKeys()
  {
    // Adds to the superclass list; a failing presence check returns the list as built so far.
    List<SymbolPropertyKey<?>> keys = super.getPropertyKeys(); 
    try
    {
      if (hasContainerSizeInBits())
        keys.add(SymbolProperties.CONTAINER_SIZE_IN_BITS);
    }
    catch (DebugException cause)
    {
    }
    return keys; 
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(SymbolPropertyKey<T> key, T t) throws DebugException, PropertyException
  {
    if (key == SymbolProperties.CONTAINER_SIZE_IN_BITS)
    {
      // Unchecked cast: a value of another type fails with ClassCastException, and null leaves the
      // size absent.
      setContainerSizeInBits((IExpressionDescription)t);
    }
    else
    {
      super.setProperty(key, t);
    }    
  }

  @Override
  public ISymbolProperties getProperties() throws DebugException
  {
    return this;
  }

  @Override
  public <T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException
  {
    if (key == SymbolProperties.CONTAINER_SIZE_IN_BITS)
      return hasContainerSizeInBits();
    return super.contains(key);
  }

  @Override
  public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException
  {
    if (key == SymbolProperties.CONTAINER_SIZE_IN_BITS)
      containerSizeInBits = null;
    else
      super.removeProperty(key);
  }
  
  @Override
  public IExpressionValue getContainerSizeInBits(ISymbolContext context) throws TargetException, DebugException
  {
    if (hasContainerSizeInBits() == false)
      throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(new Object[]{SymbolProperties.CONTAINER_SIZE_IN_BITS.key}));
    // Evaluated anew on every call, so the result follows the given context and is not cached.
    return containerSizeInBits.evaluate(context);
  }

  @Override
  public boolean hasContainerSizeInBits() throws DebugException
  {
    if (containerSizeInBits != null)
      return true;
    return false;
  }

  @Override
  public void setContainerSizeInBits(IExpressionDescription size) throws DebugException
  {
    containerSizeInBits = size;
  }
  
  @Override
  public IPointerTypeSymbol asPointerTypeSymbol()
  {
    return this;
  }
  
  @Override
  public boolean isPointerTypeSymbol()
  {
    return true;
  }

}
