/*
 * Chooses which symbol class to build for a debug-information entry. createSymbol switches on the
 * symbol kind, and for nine kinds builds a specialised class only when every attribute attached to
 * the entry appears in that kind's allowed set. Otherwise, and for any other kind, it falls back
 * to the generic SymbolFactory. The allowed sets are built once, in the static initialiser, from
 * DWARF attribute codes.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.SymbolFactory;
import com.belbelio.debug.core.imagereader.nelf.dwarf.values.DwarfValue;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DwarfSymbolFactory extends SymbolFactory {

    private static final Set<Integer> constTypeAttributes;
    private static final Set<Integer> lexicalBlockAttributes;
    private static final Set<Integer> moduleAttributes;
    private static final Set<Integer> pointerTypeAttributes;
    private static final Set<Integer> referenceTypeAttributes;
    private static final Set<Integer> restrictTypeAttributes;
    private static final Set<Integer> rvalueReferenceTypeAttributes;
    private static final Set<Integer> typedefAttributes;
    private static final Set<Integer> volatileTypeAttributes;

    // DWARF attribute codes: 11 byte_size, 17 low_pc, 18 high_pc, 24 import,
    // 57 decl_column, 58 decl_file, 59 decl_line, 73 type.
    static {
        constTypeAttributes = createAttributes(73);
        lexicalBlockAttributes = createAttributes(17, 18);
        moduleAttributes = createAttributes(24, 58, 59);
        pointerTypeAttributes = createAttributes(73, 11);
        referenceTypeAttributes = createAttributes(73, 11);
        restrictTypeAttributes = createAttributes(73);
        rvalueReferenceTypeAttributes = createAttributes(73, 11);
        typedefAttributes = createAttributes(73, 58, 59, 57);
        volatileTypeAttributes = createAttributes(73);
    }

    /**
     * Builds a set sized to the argument count; repeated codes collapse into one entry.
     */
    private static Set<Integer> createAttributes(int... attributes) {
        Set<Integer> attributeSet;

        attributeSet = new HashSet<Integer>(attributes.length);
        for (int attribute : attributes) {
            attributeSet.add(attribute);
        }

        return attributeSet;
    }

    /**
     * The attribute values are used only to choose the class; this method does not copy them onto
     * the new symbol. Only the typedef receives the name and only the lexical block receives the
     * address ranges.
     */
    public ISymbol createSymbol(IScopeSymbol parent, int kind, String name, List<IAddressRange> addressRanges, List<DwarfValue> values) throws DebugException {
        ISymbol symbol;

        symbol = null;
        switch (kind) {
            case SymbolKinds.IMPORTED_MODULE:
                // Example: a module entry carrying attributes 24 and 59 gets the specialised
                // class, while one that also carries 17 falls through to the generic symbol.
                if (isSpecialised(values, moduleAttributes) == true) {
                    symbol = new DwarfImportedModuleSymbol(parent);
                }
                break;
            case SymbolKinds.LEXICAL_BLOCK:
                if (isSpecialised(values, lexicalBlockAttributes) == true) {
                    symbol = new DwarfLexicalBlockSymbol(parent, addressRanges);
                }
                break;
            case SymbolKinds.TYPEDEF:
                if (isSpecialised(values, typedefAttributes) == true) {
                    symbol = new DwarfTypedefSymbol(parent, name);
                }
                break;
            case SymbolKinds.REFERENCE_TYPE:
                if (isSpecialised(values, referenceTypeAttributes) == true) {
                    symbol = new DwarfReferenceTypeSymbol(parent);
                }
                break;
            case SymbolKinds.POINTER_TYPE:
                if (isSpecialised(values, pointerTypeAttributes) == true) {
                    symbol = new DwarfPointerTypeSymbol(parent);
                }
                break;
            case SymbolKinds.RESTRICT_TYPE:
                if (isSpecialised(values, restrictTypeAttributes) == true) {
                    symbol = new DwarfRestrictTypeSymbol(parent);
                }
                break;
            case SymbolKinds.VOLATILE_TYPE:
                if (isSpecialised(values, volatileTypeAttributes) == true) {
                    symbol = new DwarfVolatileTypeSymbol(parent);
                }
                break;
            case SymbolKinds.CONST_TYPE:
                if (isSpecialised(values, constTypeAttributes) == true) {
                    symbol = new DwarfConstTypeSymbol(parent);
                }
                break;
            case SymbolKinds.RVALUE_REFERENCE_TYPE:
                if (isSpecialised(values, rvalueReferenceTypeAttributes) == true) {
                    symbol = new DwarfRValueReferenceTypeSymbol(parent);
                }
                break;
        }

        /* Couldn't find a specialised symbol, so use a basic/default one. */
        if (symbol == null) {
            // Reached both for kinds outside the switch and for entries whose attributes failed
            // the specialised check.
            symbol = super.createSymbol(parent, kind, name, addressRanges);
        }

        return symbol;
    }

    /**
     * Tests that the entry's attributes are a subset of the allowed set; attributes need not all
     * be present. An empty list therefore returns true. Example: a pointer entry with only 73
     * passes, but one with 73, 11 and 58 fails because 58 is not in the pointer set.
     */
    private boolean isSpecialised(List<DwarfValue> values, Set<Integer> attributes) {
        for (DwarfValue v : values) {
            if (attributes.contains(v.getAttribute().getName()) == false) {

                /* Attributes aren't a match for specialised symbol type. */
                return false;
            }
        }

        return true;
    }
}
