package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * LexicalBlock symbol properties:
 *  other symbols (attribute)
 *  (hidden) Debug File Segments (EHT_Ranges)
 *  others as defined in IScope.
 */
public interface ILexicalBlockSymbol extends IAddressRangeScopeSymbol 
{
    /**
     * Blocks can carry their own module imports, listed here as plain symbols.
     */
    List<ISymbol> listImportedModuleSymbols() throws DebugException;
}
