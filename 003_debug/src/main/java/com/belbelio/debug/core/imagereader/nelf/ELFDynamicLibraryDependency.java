/*
 * Resolves a dynamic library name to a loaded image symbol. The search starts at the symbol table
 * root and goes down through every child with LibraryFilter. It returns the first image whose name
 * ends with the dependency name, or null when there is none.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryDependency;

import java.util.List;

public class ELFDynamicLibraryDependency implements IDynamicLibraryDependency {
  private final IConnection connection;
  private final String name;

  public ELFDynamicLibraryDependency(IConnection connection, String name) {
    this.connection = connection;
    this.name = name;
  }

  @Override
  public IImageSymbol findImageSymbol() throws DebugException {
    IImageSymbol imageSymbol = null;
    ISymbol root = connection.getSymbolController().getSymbolTable().getRootSymbol();
    List<ISymbol> imageSymbols = root.findChildSymbols(new LibraryFilter(name));
    // If several images match, the first one in search order wins; if none match, null is
    // returned.
    if (!imageSymbols.isEmpty()) {
      // pick the first one
      imageSymbol = imageSymbols.get(0).asImageSymbol();
    }
    return imageSymbol;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Matching is by name suffix: a dependency named "libc.so.6" matches an image named
   * "/lib/libc.so.6".
   */
  static class LibraryFilter implements ISymbolFilter {
    private final String name;

    public LibraryFilter(String name) {
      this.name = name;
    }

    @Override
    public boolean returnSymbol(ISymbol symbol) throws DebugException {
      // Only IMAGE symbols can match, but childrenToSearch still descends through every symbol.
      if (symbol.getKind() == SymbolKinds.IMAGE && symbol.getName().endsWith(name)) {
        return true;
      }
      return false;
    }

    @Override
    public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
      // A null filter is passed to list each child, so the search goes below non-matching symbols
      // too.
      return symbol.findChildSymbols(null);
    }
  }
}
