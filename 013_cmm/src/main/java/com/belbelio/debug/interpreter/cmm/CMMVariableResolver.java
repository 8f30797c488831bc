package com.belbelio.debug.interpreter.cmm;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IVariableResolver;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implements the {@link IVariableResolver} interface for the CMM interpreter.  This class is used
 * to resolve variables named in CMM expressions.
 *
 * Only names delimited by backticks are resolved.  The delimiters are stripped, together with an
 * optional leading <code>\\</code>, and the remaining text is split at backslashes into scope
 * segments, e.g. <code>`func1\var1`</code> refers to <code>var1</code> in <code>func1</code>.
 *
 * The search starts at the most local DWARF scope of the ISymbolContext and moves to the enclosing
 * scopes until one or more symbols match all segments.  If the variable is ambiguous, all matching
 * symbols are returned.  If no variables match the name, an empty list is returned.
 */
public class CMMVariableResolver implements IVariableResolver
{
    /**
     * Helper class to implement a search for a named symbol at a particular point in a scope chain.
     */
    private static class SegmentMatchFilter implements ISymbolFilter
    {
        private final String segment;

        /**
         * The segment is one backslash-separated part of the query, compared case-sensitively
         * except for "global".
         */
        public SegmentMatchFilter(String segment)
        {
            this.segment = segment;
        }

        @Override
        public boolean returnSymbol(ISymbol symbol) throws DebugException
        {
            String name = symbol.getName();

            // a symbol named global is allowed to match the implicit global scope (kind 3)
            if (symbol.getKind() == SymbolKinds.COMPILATION_UNIT && segment.equalsIgnoreCase("global")) //$NON-NLS-1$
            {
                return true;
            }

            // kinds 2 (image) and 3 (global scope) may also match on their qualified names
            if (symbol.getKind() == SymbolKinds.IMAGE || symbol.getKind() == SymbolKinds.COMPILATION_UNIT)
            {
                // An exact match of the qualified name is enough.
                if (name.equals(segment))
                {
                    return true;
                }

                // drop the end qualifier off the symbol name (eg complete.type.name -> complete.type)
                // and check if this now matches the search path
                // this allows looking for short names in namespaces
                if (segment.contains(".")) //$NON-NLS-1$
                {
                    // A dotted segment is treated as fully qualified, so only the exact match
                    // above applies.
                    return false;
                }
                else
                {
                    final int lastIndex = name.lastIndexOf('.');
                    if (lastIndex < 0)
                    {
                        // An unqualified name has no enclosing part to compare against the short
                        // name.
                        return false;
                    }
                    // Example: the name "a.b.c" with the segment "b" is stripped to "a.b", which
                    // ends with ".b", so it matches.
                    String strippedName = name.substring(0, lastIndex);

                    return strippedName.equals(segment) || strippedName.endsWith("." + segment); //$NON-NLS-1$
                }
            }
            else
            {
                return symbol.getName().equals(segment);
            }
        }

        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
        {
            return symbol.findChildSymbols(null);
        }
    }

    public List<ISymbol> resolveVariable(ISymbolContext symbolContext,
                                         String query) throws DebugException
    {
        // names starting and ending with a backtick are treated as delimited;
        // the delimiters are stripped before searching
        if (query.charAt(0) == '`' && query.charAt(query.length() - 1) == '`' &&
                query.length() > 2)
        {
            // A query of exactly two backticks is not delimited and falls through to the empty
            // result. Example: "`\\func1\var1`" becomes "func1\var1".
            query = query.substring(1, query.length() - 1);
            if (query.startsWith("\\\\")) //$NON-NLS-1$
            {
                query = query.substring(2);
            }

            // The regex splits at single backslashes, and String.split drops trailing empty
            // segments. "func1\var1" gives [func1, var1].
            final List<String> segments = Arrays.asList(query.split("\\\\")); //$NON-NLS-1$

            // get the current scope symbol.  For DWARF based symbol providers, we want to use the most local DWARF scope.
            ISymbol topLevelSearchScope =
                symbolContext.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);

            // This stays empty until every segment has matched from one starting scope.
            final List<ISymbol> symbols = new ArrayList<ISymbol>();

            // move outwards through the enclosing scopes until some symbols
            // match or there are no more scopes
            while (symbols.size() == 0 && topLevelSearchScope != null)
            {
                // start the search with the current scope,
                // searching down from there
                List<ISymbol> scopes = new ArrayList<ISymbol>();
                // Each pass restarts the whole segment chain from the current scope.
                scopes.add(topLevelSearchScope);

                // search each scope in turn, refining the results. The final list of results is used
                // as the new input set for the next child level.
                for (int i = 0; i < segments.size(); i++)
                {
                    List<ISymbol> newScopes = new ArrayList<ISymbol>();
                    final String segment = segments.get(i);

                    for (ISymbol scope : scopes)
                    {
                        List<ISymbol> matchingChildren = new ArrayList<ISymbol>();

                        switch (scope.getKind())
                        {
                            // images (kind 2): only search their image and debug symbol children
                            case SymbolKinds.IMAGE:
                            {
                                // Image children are filtered first, and the segment is matched
                                // one level further down, among their children.
                                for (ISymbol s : scope
                                    .findChildSymbols(SymbolFilterFactory.IMAGE_AND_DEBUG_SYMBOLS_FILTER))
                                {
                                    matchingChildren.addAll(s.findChildSymbols(new SegmentMatchFilter(segment)));
                                }
                                break;
                            }

                            default:
                            {
                                // This replaces the list rather than adding to it, because only
                                // one kind of scope is handled here.
                                matchingChildren = scope.findChildSymbols(new SegmentMatchFilter(segment));
                            }
                        }

                        newScopes.addAll(matchingChildren);
                    }

                    // stop when the last segment has been matched
                    if (i == segments.size() - 1 && newScopes.size() > 0)
                    {
                        // Results are kept only after the last segment matches. A partial match
                        // does not count, and the search moves outward instead.
                        symbols.addAll(newScopes);
                        break;
                    }
                    else
                    {
                        // When a segment matches nothing, the next pass has no scopes and exits
                        // here.
                        if (scopes.size() == 0)
                        {
                            break;
                        }
                    }

                    scopes = newScopes;
                }

                // move to the enclosing scope and try again
                topLevelSearchScope = topLevelSearchScope.getParentSymbol();
            }

            // If the name is ambiguous, this can hold several symbols.
            return symbols;
        }

        return Collections.emptyList();
    }
}
