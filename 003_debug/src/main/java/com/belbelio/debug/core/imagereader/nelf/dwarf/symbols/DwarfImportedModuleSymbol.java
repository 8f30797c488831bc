/*
 * Holds an imported-module entry of a DWARF scope: a reference to the imported symbol plus an
 * optional source file and line where the import appears. The three values are reachable through
 * typed getters and setters and through the generic property-key methods. The get, set, contains
 * and remove methods route these three keys to the fields and pass every other key to
 * AbstractSymbol. Presence is tracked by sentinels rather than flags: null for the import and
 * file, NO_LINE for the line, so removing a value means resetting it to its sentinel.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractSymbol;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.symbols.IImportedModuleSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;

import java.util.List;

public class DwarfImportedModuleSymbol extends AbstractSymbol
                                       implements IImportedModuleSymbol
{    
  /**
   * Sentinel for an unset line; storing -1 through setSourceLine therefore reads back as no line.
   */
  private static final int NO_LINE = -1;
  
  private ISymbol importedSymbol;
  private ISourceFileName file;
  private int line;

  public DwarfImportedModuleSymbol(IScopeSymbol parent) throws DebugException
  {
    // No ranges are given to the base; file and line start unset, and importedSymbol starts null
    // by default.
    super(parent, null);
    file = null;
    line = NO_LINE;
  }

  @Override
  public int getKind() throws SymbolException
  {
    // symbol kind: imported module
    return SymbolKinds.IMPORTED_MODULE;
  }

  @Override
  public IImportedModuleSymbol asImportedModuleSymbol()
  {
    return this;
  }

  @Override
  public boolean isImportedModuleSymbol()
  {
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException
  {
    if (key == SymbolProperties.IMPORT)
      return (T)getImport();
    if (key == SymbolProperties.SOURCE_FILE)
      return (T)getSourceFile();
    // The int field widens to long and is boxed, so callers asking for SOURCE_LINE receive a Long,
    // never an Integer.
    if (key == SymbolProperties.SOURCE_LINE)
      return (T)(Long)getSourceLine();
    return super.getProperty(key);
  }

  @Override
  public List<SymbolPropertyKey<?>> getPropertyKeys()
  {
    // Extends the superclass key list; if a presence check throws, the keys added up to that point
    // are returned without the rest.
    List<SymbolPropertyKey<?>> keys = super.getPropertyKeys(); 
    try
    {
      if (hasImport())
        keys.add(SymbolProperties.IMPORT);
      
      if (hasSourceFile())
        keys.add(SymbolProperties.SOURCE_FILE);
      
      if (hasSourceLine())
        keys.add(SymbolProperties.SOURCE_LINE);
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
    // The casts are unchecked: a value of the wrong type for one of these keys fails with
    // ClassCastException, and a null for SOURCE_LINE fails when the Long is unboxed.
    if (key == SymbolProperties.IMPORT)
      setImport((ISymbol)t);
    else if (key == SymbolProperties.SOURCE_FILE)
      setSourceFile((ISourceFileName)t);
    else if (key == SymbolProperties.SOURCE_LINE)
      setSourceLine((Long)t);
    else
      super.setProperty(key, t);    
  }

  @Override
  public ISymbolProperties getProperties() throws DebugException
  {
    return this;
  }

  @Override
  public <T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException
  {
    if (key == SymbolProperties.IMPORT)
      return hasImport();
    if (key == SymbolProperties.SOURCE_FILE)
      return hasSourceFile();
    if (key == SymbolProperties.SOURCE_LINE)
      return hasSourceLine();
     
    return super.contains(key);
  }

  @Override
  public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException
  {
    if (key == SymbolProperties.IMPORT)
      importedSymbol = null;
    else if (key == SymbolProperties.SOURCE_FILE)
      file = null;
    else if (key == SymbolProperties.SOURCE_LINE)
      line = NO_LINE;
    else
      super.removeProperty(key);
  }

  /**
   * Counts only the three properties held here, giving 0 to 3; properties kept by the superclass
   * are not included, and a thrown presence check leaves the count as reached so far.
   */
  public int size()
  {
    int count = 0;

    try
    {
      if (hasImport())
        ++count;
      
      if (hasSourceFile())
        ++count;
      
      if (hasSourceLine())
        ++count;
    }
    catch (DebugException cause)
    {
    }
    return count;
  }
  
  @Override
  public ISymbol getImport() throws DebugException
  {
    // When no import is stored, the superclass decides the result.
    if (hasImport())
      return importedSymbol;      
    return super.getImport();
  }
  
  @Override
  public ISourceFileName getSourceFile() throws DebugException
  {
    if (hasSourceFile())
      return file;
    return super.getSourceFile();
  }
  
  @Override
  public long getSourceLine() throws DebugException
  {
    if (hasSourceLine())
      return line;
    return super.getSourceLine();
  }

  @Override
  public boolean hasImport() throws DebugException
  {
    if (importedSymbol != null)
      return true;
      
    return false;
  }

  @Override
  public boolean hasSourceFile() throws DebugException
  {
    if (file != null)
      return true;
      
    return false;
  }

  @Override
  public boolean hasSourceLine() throws DebugException
  {
    if (line != NO_LINE)
      return true;
      
    return false;
  }

  @Override
  public void setImport(ISymbol symbol) throws DebugException
  {
    importedSymbol = symbol;
  }

  @Override
  public void setSourceFile(ISourceFileName sourceFileName) throws DebugException
  {
    file = sourceFileName;
  }

  @Override
  public void setSourceLine(long value) throws DebugException
  {
    // Stored as int, so getSourceLine returns the value narrowed to int and widened back; a value
    // of -1 counts as unset.
    line = (int)value;
  }

}
