/*
 * Represents a DWARF rvalue reference type, extending the derived-type base with an optional
 * container size in bits. The size is stored as an expression description and evaluated against a
 * symbol context on demand, so the same symbol can yield different sizes in different contexts.
 * The generic property methods intercept only CONTAINER_SIZE_IN_BITS and forward all other keys to
 * AbstractDerivedTypeSymbol; a null description means the size is not present.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractDerivedTypeSymbol;
import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IRValueReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.target.TargetException;

import java.util.List;

public class DwarfRValueReferenceTypeSymbol extends AbstractDerivedTypeSymbol
                                            implements IRValueReferenceTypeSymbol
{  
  /**
   * Size expression kept unevaluated; null marks it as not present.
   */
  private IExpressionDescription containerSizeInBits = null;
  
  /**
   * Package-private, so only code in this package creates rvalue reference type symbols.
   */
  DwarfRValueReferenceTypeSymbol(IScopeSymbol parent) throws DebugException
  {
    super(parent);
  }

  @Override
  public int getKind() throws SymbolException
  {
    // symbol kind: rvalue reference type
    return SymbolKinds.RVALUE_REFERENCE_TYPE;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException
  {
    // Returns the stored description rather than its evaluated value; call getContainerSizeInBits
    // with a context to obtain a number.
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
    // Appends to the keys from the superclass; if the presence check throws, the list is returned
    // without the size key.
    List<SymbolPropertyKey<?>> keys = super.getPropertyKeys(); 
    try
    {
      if (hasContainerSizeInBits() == true)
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
      // Unchecked cast: a value of any other type fails with ClassCastException, and null leaves
      // the size unset.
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
    // Resetting to null is all removal takes, since presence is judged by null alone.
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
    // No caching: the description is evaluated each time against whatever context is passed.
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
  public IRValueReferenceTypeSymbol asRValueReferenceTypeSymbol()
  {
    return this;
  }
  
  @Override
  public boolean isRValueReferenceTypeSymbol()
  {
    return true;
  }

}
