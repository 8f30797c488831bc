package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The aim of this type is to allow the comparison of symbol and
 * the selection of a good quality symbol.
 *
 * When using an ELF image we can have several symbols with the
 * same name but different value / address, we must prefer the DWARF
 * compare to the ELF, then names without a dollar sign and then
 * names without a leading underscore.
 */
public enum SymbolQuality {
    /**
     * The best quality a symbol can have is when it comes from the DWARF section.
     */
    DWARF(8),
    /**
     * Ranks run from 8 (DWARF) down to 1 (NONE). getBestSymbols compares these numbers, so a
     * higher value means a preferred symbol.
     */
    ELF_OBJECT_NO_DOLLAR(7),
    ELF_OBJECT_NO_DOLLAR_LEADING_UNDERSCORE(6),
    ELF_OBJECT_DOLLAR(5),
    ELF_NO_DOLLAR(4),
    ELF_NO_DOLLAR_LEADING_UNDERSCORE(3),
    ELF_DOLLAR(2),
    NONE(1),
    ;

    
    /**
     * Only getBestSymbols reads this number. The comparator uses declaration order instead, so the
     * constants must stay listed best-first.
     */
    private final int quality;
    
    public int getQuality(){
        return this.quality;
    }
    
    private SymbolQuality(final int quality){
        this.quality = quality;
    }
    
    /**
     * Get the quality of the symbol
     * @param symbol the symbol we want the quality
     * @return The quality
     * @throws DebugException 
     * 
     */
    public static SymbolQuality getSymbolQuality(final ISymbol symbol) throws DebugException {
        
        // Any kind not listed in the cases below, including unrecognised ones, counts as DWARF.
        final int kind = symbol.getKind();
        switch(kind){
        // ELF object symbol kinds
        case SymbolKinds.OBJECT:
        case SymbolKinds.DATA_OBJECT:
        case SymbolKinds.CODE_OBJECT:
            {
                final String name = symbol.getName();

                // The dollar test runs before the underscore test, so "_a$b" ranks as a dollar
                // name rather than a leading-underscore name.
                if(symbol.getName().contains("$")){
                    return ELF_OBJECT_DOLLAR;
                }
                if(name.startsWith("_")){
                    return ELF_OBJECT_NO_DOLLAR_LEADING_UNDERSCORE;
                }
                return ELF_OBJECT_NO_DOLLAR;
            }
            
        // Other ELF symbol kinds
        case SymbolKinds.ELF_SECTION:
        case SymbolKinds.SECTION:
        case SymbolKinds.FILE:
            {
                final String name = symbol.getName();

                if(symbol.getName().contains("$")){
                    return ELF_DOLLAR;
                }
                if(name.startsWith("_")){
                    return ELF_NO_DOLLAR_LEADING_UNDERSCORE;
                }
                return ELF_NO_DOLLAR;
            }
        default:
            return DWARF;
        }
    }
    
    
    
    /**
     * Find symbols in the highest quality
     */
    public static <T extends ISymbol> List<T> getBestSymbols(final List<T> symbols) throws DebugException {
        // Starting from NONE means any real symbol beats it, because getSymbolQuality never
        // returns NONE. An empty input gives an empty list.
        SymbolQuality bestSymbol = NONE;
        List<T> bestSymbols = new ArrayList<T>();
        
        for(final T symbol:symbols){
            final SymbolQuality symbolQuality = getSymbolQuality(symbol);
            if(symbolQuality.getQuality() > bestSymbol.getQuality()){
                // A fresh list drops every lower-quality symbol gathered so far.
                bestSymbols = new ArrayList<T>();
                bestSymbols.add(symbol);
                bestSymbol = symbolQuality;
            }
            else if(symbolQuality.getQuality()== bestSymbol.getQuality()){
                bestSymbols.add(symbol);
            }
        }
        return bestSymbols;
    }
    
    public static void sortSymbol(final List<? extends ISymbol> symbols) throws DebugException {
        Collections.sort(symbols, SYMBOL_COMPARATOR);
    }
    
    private final static Comparator<ISymbol> SYMBOL_COMPARATOR = new Comparator<ISymbol>() {


        @Override
        public int compare(final ISymbol o1, final ISymbol o2) {
            try {
                // Enum compareTo follows declaration order, so sorting puts DWARF first and
                // ELF_DOLLAR last. Symbols of equal rank are then ordered by name.
                final int quality = getSymbolQuality(o1).compareTo(getSymbolQuality(o2));
                if(quality != 0){
                    return quality;
                }
                return o1.getName().compareTo(o2.getName());
            } catch (final DebugException e) {
                return 0;//Assume equal if a problem is encountered
            }
        }
    };
}
