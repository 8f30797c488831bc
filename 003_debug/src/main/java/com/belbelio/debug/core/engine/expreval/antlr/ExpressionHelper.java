package com.belbelio.debug.core.engine.expreval.antlr;

import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;

import java.util.ArrayList;
import java.util.List;

public class ExpressionHelper
{
    /**
     * This function is used in manually constraining which alternatives the ANTLR parser can 
     * take. It decides whether a token appearing after a parenthesis is considered to be a 
     * cast (returns true) or a function call (returns false)
     * @param context A context in which to look for a type name
     * @param text The text to look for a type name
     * @param token The token following the text to determine if it's a type name
     * @return True if the name is a type name enclosed in parentheses and followed by an 
     * expression.
     */ 
    public static boolean isType(ISymbolContext context, String text, String token) 
    {
        // Starts false, so a null context or token, or any other following token, yields false,
        // meaning the parser treats the parenthesised text as a function call.
        boolean ok = false;
        if (context != null && token != null) {
            // Only a closing parenthesis, '*' or '&' after the text can still be a cast, e.g.
            // "(T)x", "(T*)p" or "(T&)r". The text must also resolve to a type to count as one.
            if (token.equals(")") || token.equals("*") || token.equals("&")) {
                // Can be either cast or function call
                ok = true;
                // Type qualifiers always belong to a type
                if ("const".equals(text) || "volatile".equals(text) || "restrict".equals(text)) {
                    ok = true;
                } else {
                    try {
                            List<ITypeSymbol> types = findTypeSymbol(context, text);
                            if (types != null && types.size() > 0) {
                                ok = true;
                            } else {
                                ok = false;
                            }
                    } catch (Exception e) {
                        // Any lookup failure, including a DebugException or TargetException, is
                        // treated as "not a type" rather than passed to the parser.
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }   
    
    // symbol kinds that can name a type
    private final static ISymbolFilter TYPE_FILTER = SymbolFilterFactory.getFilter(
            SymbolKinds.VOLATILE_TYPE, SymbolKinds.CONST_TYPE, SymbolKinds.RESTRICT_TYPE, SymbolKinds.TYPEDEF, SymbolKinds.BASE_TYPE, SymbolKinds.UNSPECIFIED_TYPE, SymbolKinds.ENUMERATION_TYPE, SymbolKinds.REFERENCE_TYPE, SymbolKinds.POINTER_TYPE,
            SymbolKinds.POINTER_TO_MEMBER_TYPE, SymbolKinds.ARRAY_TYPE, SymbolKinds.UNION_TYPE, SymbolKinds.CLASS_TYPE, SymbolKinds.STRUCTURE_TYPE, SymbolKinds.STRING_TYPE, SymbolKinds.FUNCTION_TYPE);
    
    /**
     * Returns every type-kind symbol called name that is visible from the most local DWARF scope.
     * The list is empty, never null, when nothing matches.
     */
    public static List<ITypeSymbol> findTypeSymbol(ISymbolContext symbolContext, String name) throws DebugException, TargetException
    {
        IScopeSymbol scope = symbolContext.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
        ISymbolTable symbolTable = symbolContext.getSymbolTable();
        
        ISymbolFilter filter = new NameFilter(name, TYPE_FILTER);
        List<ITypeSymbol> types = new ArrayList<>();
        // find all symbols in this scope matching the name
        List<ISymbol> symbols = symbolTable.findSymbolsInScopeWithNonExtern(scope, new NameFilter(name, filter));
        for (ISymbol symbol : symbols) {
            // Each symbol passed the type-kind filter, so it is converted to its type view.
            types.add(symbol.asTypeSymbol());
        }
        return types;
    }
}
