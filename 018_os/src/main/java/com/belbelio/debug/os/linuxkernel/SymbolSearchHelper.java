package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

import java.util.List;

/**
 * This class provides symbol search helper methods
 */
public class SymbolSearchHelper {

  /**
   * Get a structure symbol by name
   *
   * @param context The symbol context to search
   * @param name The structure name
   * @return The first matching structure type symbol
   * @throws DebugException if no matching structure is found
   */
  @Deprecated
  public static ITypeSymbol getStructureTypeSymbol(ISymbolContext context, String name) throws DebugException{

    ISymbolFilter filter = SymbolFilterFactory.STRUCTURE_TYPE_FILTER;

    // Only structure types with this global name are considered.
    List<ISymbol> result = context.findGlobalSymbolsByName(name, filter);

    // A missing structure is reported with the thread-reading message, the same one used for a
    // missing member.
    if(result.size() < 1){
      throw new DebugException(Messages.UNABLE_TO_READ_THREADS_NO_SYMBOLS);
    }

    // When several structures share the name, the first one in the returned order is used.
    return result.get(0).asTypeSymbol();
  }

  /**
   * Look up a member of a structure
   *
   * @param type The structure symbol
   * @param member The member name
   * @return The first matching member symbol
   * @throws DebugException if no matching member is found
   */
  public static IMemberSymbol getMemberSymbol(ISymbol type, String member) throws DebugException{

    // The search covers only the direct children of the given type that match the member name.
    List<ISymbol> results = type.findChildSymbols(SymbolFilterFactory.getFilter(member, SymbolKinds.MEMBER));

    if(results.size() < 1){
      throw new DebugException(Messages.UNABLE_TO_READ_THREADS_NO_SYMBOLS);
    }

    // Only the first matching member is returned.
    return results.get(0).asMemberSymbol();
  }
}
