/*
 * Pairs a section name with one address range, and provides a shared symbol filter that selects
 * ELF section symbols whose type is not OTHER. The filter searches the children of every symbol it
 * visits.
 */
package com.belbelio.debug.core.engine.image;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IExecSection;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;

import java.util.List;

public class ExecSection implements IExecSection {

    // name of the section
    private final String name;
    // address range of the section
    private final IAddressRange range;

    /**
     * Both values are stored exactly as given, with no null checks, so either getter can return
     * null.
     */
    public ExecSection(String name, IAddressRange range) {
        this.name = name;
        this.range = range;
    }

    // returns the section name as a string
    public String getName() {
        return name;
    }

    public IAddressRange getAddressRange() {
        return range;
    }

    // accepts ELF section symbols (kind -3) whose type is not OTHER
    public static final ISymbolFilter SECTION_FILTER = new ISymbolFilter() {
        @Override
        public boolean returnSymbol(ISymbol symbol) throws DebugException {
            // Because && short-circuits, asElfSectionSymbol is called only on symbols whose kind
            // is already ELF_SECTION, so other symbols are never converted.
            if (symbol.getKind() == SymbolKinds.ELF_SECTION &&
                    symbol.asElfSectionSymbol().getElfType() != SymbolProperties.SectionType.OTHER) {
                return true;
            }
            
            return false;
        }

        @Override
        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
            // Passes a null filter, so which children are searched is decided entirely by
            // findChildSymbols.
            return symbol.findChildSymbols(null);
        }
    };
}
