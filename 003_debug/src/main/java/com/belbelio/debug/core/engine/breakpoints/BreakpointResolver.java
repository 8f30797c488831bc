/*
 * Turns breakpoint requests into target addresses or a source position, working through the symbol
 * context's name resolver, source file locator and source location search. The requests can be a
 * source position, a function name, a line offset from a function, or a C expression. Function
 * lookups start in getfunctions, which also rejects a name whose definitions come from different
 * source files; resolveFunctionSymbols adds the empty-result check, and resolveFunction turns each
 * symbol into addresses through getFunctionAdresses. A position lookup needs exactly one matching
 * source file, may fall back to a same-named compilation unit with an absolute directory, then
 * gathers every break-position location on the resolved line. DebugException failures become
 * BreakpointResolutionException, and every member is static, so nameResolver and both filters are
 * shared by all calls.
 */
package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.engine.symbols.namelookup.NameResolver;
import com.belbelio.debug.core.engine.symbols.namelookup.ShortCircuitSearch;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationFilter;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.io.Paths;
import com.belbelio.util.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BreakpointResolver
{
    /**
     * One resolver instance serves every getfunctions call across all connections and symbol
     * contexts.
     */
    private static NameResolver nameResolver = new NameResolver();
    /**
     * Narrows name resolution in getfunctions by combining the all-function-types filter with the
     * definition filter.
     */
    private static ISymbolFilter functionFilter = SymbolFilterFactory.getCompoundFilter(SymbolFilterFactory.ALL_FUNCTION_TYPES_FILTER, SymbolFilterFactory.DEFINITION_FILTER);
    /**
     * Keeps only locations flagged as break positions, so findSourceLocations never offers a
     * location that cannot take a breakpoint.
     */
    private final static ISourceLocationFilter BREAK_FILTER = new ISourceLocationFilter()
        {
            @Override
            public boolean returnLocation(ISourceLocation location) throws DebugException
            {
                return location.getBreakPosition();
            }
        };
    
    /**
     * Returns the resolver's list exactly as found; the loops after the lookup only decide whether
     * to throw AMBIGUOUS_FUNCTION and leave that list unchanged.
     */
    public static List<ISymbol> getfunctions(String funcName, IConnection context,
            ISymbolContext symbolContext) throws BreakpointResolutionException
    {
        try
        {
            // The setting is read for this execution context and inverted: when ShortCircuitSearch
            // is true, the last argument to resolveSymbol is false.
            IBooleanSetting setting = context.getSettingsRegistry().findSetting(ShortCircuitSearch.key);
            boolean searchDebug = !setting.getValue(symbolContext.getExecutionContext());

            List<ISymbol> functions = nameResolver.resolveSymbol(symbolContext.getExecutionContext(), 
                                                                 funcName,
                                                                 symbolContext, 
                                                                 functionFilter, 
                                                                 true, 
                                                                 false, 
                                                                 true,
                                                                 searchDebug);

            // Holds the source file of the first non-code-object function checked; any later
            // function with a different non-null file makes the name ambiguous.
            ISourceFileName sf = null;
            Set<ISymbol> foundFunctions = new HashSet<>();
            for (ISymbol func : functions)
            {
                // A declaration that has definitions is replaced by those definitions in the
                // ambiguity check, so one declaration with three definitions adds three symbols.
                if (func.getProperties().hasDefinitions())
                {
                    for (ISymbol defFunc : func.getProperties().getDefinitions())
                    {
                        foundFunctions.add(defFunc);
                    }
                }
                else
                {
                    // A symbol with no definitions only takes part when it has an address; one
                    // without an address is left out of the check.
                    IAddress address = SymbolUtil.getAddress(func, symbolContext);
                    if (address != null)
                    {
                        foundFunctions.add(func);
                    }
                }
            }

            // Functions found in different source files make the name ambiguous
            Map<IAddress, ISymbol> checkMap = new HashMap<IAddress, ISymbol>();
            // Iteration is over a HashSet, so the order in which symbols claim an address is not
            // fixed.
            for (ISymbol func : foundFunctions)
            {
                IAddress address = SymbolUtil.getAddress(func, symbolContext);

                // Code objects only claim a free address and never take part in the source file
                // comparison.
                if (func.getKind() == SymbolKinds.CODE_OBJECT)
                {
                    if (!checkMap.containsKey(address))
                    {
                        checkMap.put(address, func);
                    }
                }
                else
                {
                    // A non-code-object symbol is skipped when the address already belongs to
                    // another non-code-object symbol; a code object found earlier there is
                    // replaced. For example, if a code object claims address A first and a
                    // function at A comes next, isEntry is false and the function takes A and is
                    // compared.
                    boolean isEntry = checkMap.containsKey(address) && checkMap.get(address).getKind() != SymbolKinds.CODE_OBJECT;
                    if (!isEntry)
                    {
                        checkMap.put(address, func);
                        // A symbol whose file cannot be found, in its own properties or its
                        // parents, gives null and is not compared.
                        ISourceFileName checkName = getSourceFile(func);
                        if (checkName != null)
                        {
                            if (sf == null)
                            {
                                sf = checkName;
                            }
                            else if (!sf.equals(checkName))
                            {
                                // For example, f defined at two addresses, once from a.c and once
                                // from b.c, gives sf = a.c and then a mismatch with b.c.
                                throw new BreakpointResolutionException(Messages.AMBIGUOUS_FUNCTION.format(funcName));
                            }
                        }
                    }
                }
            }
            
            // The unexpanded resolver result is returned; declarations are expanded to definition
            // addresses later by getFunctionAdresses.
            return functions;
        }
        catch (BreakpointResolutionException re)
        {
            // Passes the ambiguity error through unchanged so it keeps its specific message.
            throw re;
        }
        catch (DebugException de)
        {
            // Any other lookup failure is reported against funcName, with the cause attached.
            throw new BreakpointResolutionException(Messages.FAILED_TO_RESOLVE_BREAKPOINT_EXPRESSION.format(funcName), de);
        }
    }
    
    /** 
     * Resolves a breakpoint on a source location into target addresses if possible
     */
    public static Set<IAddress> resolvePositionToAddresses(ISourcePosition pos,
                                                          IConnection context,
                                                          ISymbolContext symbolContext)
        throws BreakpointResolutionException
    {
        try
        {
            // The locator maps the requested path to every known source file name that matches it.
            ISourceFileLocate locate = symbolContext.getSourceLocate();
            List<IAddress> breakPoints = new ArrayList<IAddress>();
            List<ISourceFileName> sourceFileNames = locate.findFiles(pos.getSourceFile().getFullPathName());
            // No match at all means no compilation unit is built from this file.
            if (sourceFileNames.size() == 0)
            {
                throw new BreakpointResolutionException(Messages.NO_MATCHING_COMP_UNIT.format(pos.getSourceFile().getFullPathName()));
            }
            // More than one match cannot be settled here, so the message lists every candidate.
            if (sourceFileNames.size() > 1)
            {
                StringBuilder b = new StringBuilder();
                // The TreeSet sorts the candidates so the message lists them in a fixed order,
                // each on its own line.
                for (ISourceFileName compUnit : new TreeSet<ISourceFileName>(sourceFileNames))
                {
                    b.append(Platform.LS);
                    b.append(compUnit.getFullPathName());
                }
                throw new BreakpointResolutionException(Messages.AMBIGUOUS_COMP_UNIT.format(pos.getSourceFile().getFullPathName(), b.toString()));
            }

            /*
             * Look for the source position in the mapping, it may not be there if
             * there is no instruction on that source line.
             */
            ISourceFileName sourceFileName = sourceFileNames.get(0);
            // Keeps the requested line and column but swaps in the resolved file name.
            ISourcePosition position = new SourcePosition(sourceFileName, pos.getLine(),
                                                          pos.getColumn());

            ISourceLocationSearch sourceLocSearch = symbolContext.getSourceLocationSearch();
            // Finds either locations exactly at the position or, failing that, the next break
            // location after it.
            List<ISourceLocation> sourceLocs = findSourceLocations(sourceLocSearch, position);

            // The absolute-directory fallback is tried only when nothing was found and the
            // resolved path is relative.
            if ((sourceLocs.size() == 0) && !sourceFileName.getFullPathName().isAbsolute())
            {
                /* Look for a compilation unit with an absolute path in its source. */
                sourceFileName = findAbsoluteCompilationUnit(symbolContext, sourceFileName);
                // When no unique absolute unit exists, sourceLocs stays empty and the error below
                // names the first resolved file.
                if (sourceFileName != null)
                {
                    sourceLocs = findSourceLocations(sourceLocSearch, 
                                                     new SourcePosition(sourceFileName, pos.getLine(), pos.getColumn()));
                }
            }

            // A column of zero or less is left out of the message, so only a positive column is
            // reported.
            if (sourceLocs.size() == 0)
            {
                if (position.getColumn() > 0)
                {
                    throw new BreakpointResolutionException(Messages.FOUND_NO_CORRESPONDING_SOURCE_LOCATION.
                            format(position.getSourceFile().getFullPathName().toString(), position.getLine(), position.getColumn()));
                }
                throw new BreakpointResolutionException(Messages.FOUND_NO_CORRESPONDING_SOURCE_LOCATION2.
                            format(position.getSourceFile().getFullPathName().toString(), position.getLine()));
            }


            /* 
             * Collect the following source locations that are on the same line.
             */
            sourceLocs = new ArrayList<ISourceLocation>(sourceLocs);
            // The copy lets addAll below grow the list whatever list type the search returned. The
            // walk starts from the first found location, which may be on a later line than
            // requested when findSourceLocations fell back to the next location.
            position = sourceLocs.get(0).getSourcePosition();
            List<ISourceLocation> nextLocs;
            // The walk uses no filter, so it steps through every location, including ones that are
            // not break positions. position advances each round, so each call moves further on.
            while ((nextLocs = sourceLocSearch.
                    findNextSourceLocationsBySourcePosition(null, position, null)).size() != 0)
            {
                // Only the first of each batch decides whether to continue, but the whole batch is
                // added.
                ISourcePosition nextPosition = nextLocs.get(0).getSourcePosition();
                // Stops once the next location has left the resolved file, or when the next
                // location is on another line.
                if (!nextPosition.getSourceFile().equals(sourceFileName) ||
                    nextPosition.getLine() != position.getLine())
                {
                    break;
                }

                // Keeps the line fixed while the walk moves forward within it.
                position = nextPosition;
                sourceLocs.addAll(nextLocs);
            }

            // Locations that are not break positions, picked up by the unfiltered walk, are
            // dropped here.
            for (ISourceLocation loc : sourceLocs)
            {
                if (!loc.getBreakPosition())
                    continue;

                breakPoints.add(loc.getAddress());
            }

            // The set merges duplicates, for example two locations on one line that map to the
            // same address.
            return new HashSet<IAddress>(breakPoints);
        }
        catch(BreakpointResolutionException re)
        {
            throw re;
        }
        catch (DebugException de)
        {
            // Lookup failures during position resolution get one generic message, with the cause
            // attached.
            throw new BreakpointResolutionException(Messages.FAILED_TO_RESOLVE_BREAKPOINT, de);
        }
    }

    private static List<ISourceLocation> findSourceLocations(ISourceLocationSearch sourceLocSearch, ISourcePosition position)
        throws DebugException
    {
        List<ISourceLocation> sourceLocs = sourceLocSearch.findSourceLocationsBySourcePosition(null, position, BREAK_FILTER);
        if (sourceLocs.size() == 0)
        {
            sourceLocs = sourceLocSearch.findNextSourceLocationsBySourcePosition(null, position, BREAK_FILTER);
        }
        return sourceLocs;
    }

    private static ISourceFileName findAbsoluteCompilationUnit(ISymbolContext symbolContext, ISourceFileName relative)
        throws DebugException
    {
        /*
         * This method knows that the last element of the relative source filename is the
         * compilation unit name.
         */
        IPathString name = relative.getReRootedPathName(null, 1);

        // Scans the compilation units named like the relative file, within the debug symbols of
        // each image.
        for (ISymbol image : symbolContext.getSymbolTable().getRootSymbol().findChildSymbols(SymbolFilterFactory.IMAGE_FILTER))
        {
            for (ISymbol debug : image.findChildSymbols(SymbolFilterFactory.DEBUG_SYMBOLS_FILTER))
            {
                List<ISymbol> units = debug.findChildSymbols(SymbolFilterFactory.getFilter(name.toString(), SymbolKinds.COMPILATION_UNIT));
                // Only a pair of same-named units can qualify; one, three or more matches are
                // passed over.
                if (units.size() == 2)
                {
                    ICompilationUnitSymbol unit1 = units.get(0).asCompilationUnitSymbol();
                    ICompilationUnitSymbol unit2 = units.get(1).asCompilationUnitSymbol();

                    /*
                     * Look for two compilation units of the same name one of which has an absolute
                     * compilation directory and one which doesn't.
                     */
                    boolean unit1Absolute = unit1.hasCompilationDirectory() && Paths.isAbsolute(unit1.getCompilationDirectory());
                    boolean unit2Absolute = unit2.hasCompilationDirectory() && Paths.isAbsolute(unit2.getCompilationDirectory());
                    // Exactly one of the two must have an absolute compilation directory; if both
                    // or neither do, the search goes on.
                    if (unit1Absolute && !unit2Absolute)
                    {
                        // The returned name joins the unit name with its absolute compilation
                        // directory, and the first qualifying pair found wins.
                        return new SourceFileName(Arrays.asList(unit1.getName(), unit1.getCompilationDirectory()));
                    }
                    if (unit2Absolute && !unit1Absolute)
                    {
                        return new SourceFileName(Arrays.asList(unit2.getName(), unit2.getCompilationDirectory()));
                    }
                }
            }
        }

        // Null makes the caller keep its empty result and report no source location.
        return null;
    }
    
    /**
     * Given a function name, finds the corresponding symbols.
     * 
     * @param funcName The name of the function.
     * @param context {@link IConnection}
     * @param symbolContext {@link ISymbolContext}
     * @return The function's symbols.
     * @throws BreakpointResolutionException Thrown when the name does not resolve to a unique value
     */
    public static List<ISymbol> resolveFunctionSymbols(String funcName,
                                                       IConnection context,
                                                       ISymbolContext symbolContext)
                                                               throws BreakpointResolutionException
    {
        try
        {
            // Ambiguity and lookup errors come straight from getfunctions; this method adds the
            // check for an empty result.
            List<ISymbol> functions = getfunctions(funcName, context, symbolContext);
            
            // An empty resolver result is reported as an unknown function instead of returning an
            // empty list.
            if (functions.size() == 0)
            {
                throw new BreakpointResolutionException(Messages.NO_FUNCTION.format(funcName));
            }

            return functions;
        }
        catch (BreakpointResolutionException re)
        {
            // The catch only rethrows, so errors reach the caller exactly as thrown.
            throw re;
        }
    }


    /**
     * Given a function name, finds the corresponding addresses.
     * 
     * @param funcName The name of the function.
     * @param context {@link IConnection}
     * @param symbolContext {@link ISymbolContext}
     * @return The addresses of the function.
     * @throws BreakpointResolutionException Thrown when the name does not resolve to a unique value
     */
    public static Set<IAddress> resolveFunction(String funcName,
                                                 IConnection context,
                                                 ISymbolContext symbolContext)
                                                         throws BreakpointResolutionException
    {
        try
        {
            // At least one symbol is present here, but the address set may still be empty if none
            // of the symbols has an address.
            List<ISymbol> functions = resolveFunctionSymbols(funcName, context, symbolContext);
            
            Set<IAddress> addresses = new HashSet<IAddress>();
            for (ISymbol functionSymbol : functions)
            {
                // Addresses are merged, so a declaration and its definition resolving to the same
                // address count once.
                addresses.addAll(getFunctionAdresses(functionSymbol, symbolContext));
            }
            return addresses;
        }
        catch (BreakpointResolutionException re)
        {
            throw re;
        }
        catch (DebugException de)
        {
            // Address lookup failures are reported against funcName, with the cause attached.
            throw new BreakpointResolutionException(Messages.FAILED_TO_RESOLVE_BREAKPOINT_EXPRESSION.format(funcName), de);
        }
    }
    
    /**
     * A declaration with definitions yields its definitions' addresses; any other symbol yields
     * its own. Symbols without an address add nothing, so the result may be empty.
     */
    public static Set<IAddress> getFunctionAdresses(ISymbol functionSymbol, 
                                                    ISymbolContext symbolContext) throws PropertyException, DebugException
    {
        Set<IAddress> addresses = new HashSet<IAddress>();
        if (functionSymbol.getProperties().hasDefinitions())
        {
            for (ISymbol s : functionSymbol.getProperties().getDefinitions())
            {
                IAddress address = SymbolUtil.getAddress(s, symbolContext);
                if (address != null)
                {
                    addresses.add(address);
                }
            }

        }
        else
        {
            IAddress address = SymbolUtil.getAddress(functionSymbol, symbolContext);
            if (address != null)
            {
                addresses.add(address);
            }
        }
        return addresses;
    }

    /** Similar to {@link #resolveFunction(String, IConnection, ISymbolContext)},
      * but gets the source position of the specified line after the start of the specified function.                                                 
      */
    public static ISourcePosition resolveLineAfterFunction(String funcName,
                                                           int offset,
                                                           IConnection context,
                                                           ISymbolContext symbolContext)
    throws BreakpointResolutionException
    {
        try
        {
            // Resolution errors, including an unknown function, come from resolveFunction
            // unchanged.
            Set<IAddress> funcAddrs = resolveFunction(funcName, context, symbolContext);
            
            // The source location search is taken from the connection here, not from the symbol
            // context.
            ISourceLocationSearch locSearch = context.getSourceLocationSearch();
            
            // The first address in the set's iteration order that maps to a source location
            // decides the file and line; addresses with no location are skipped.
            for(IAddress addr : funcAddrs)
            {
                List<ISourceLocation> locs = locSearch.findSourceLocationsByAddress(addr, null);
                if(locs.size() == 0) continue;
                
                ISourceLocation loc = locs.iterator().next();
                ISourcePosition pos = loc.getSourcePosition();
                
                pos = new SourcePosition(pos.getSourceFile(), pos.getLine() + offset, 0);
                
                return pos;
            }
            // Reached only when no address had a source location: an empty set is reported as an
            // unknown function, otherwise the message names the first address.
            if (funcAddrs.isEmpty())
            {
                throw new BreakpointResolutionException(Messages.NO_FUNCTION.format(funcName));
            }
            throw new BreakpointResolutionException(Messages.CANNOT_GET_SOURCE_LOCATION.format(funcAddrs.iterator().next()));
        }
        catch (BreakpointResolutionException re)
        {
            throw re;
        }
        catch (DebugException de)
        {
            // Address or source lookup failures get the generic resolution message, with the cause
            // attached.
            throw new BreakpointResolutionException(Messages.FAILED_TO_RESOLVE_BREAKPOINT, de);
        }
    }

    /** Gets the source file name of the symbol, or of its enclosing parents. */
    private static ISourceFileName getSourceFile(ISymbol symbol) throws PropertyException, DebugException
    {
        // The symbol's own source file property takes priority over anything found by walking its
        // parents.
        ISourceFileName checkFile;
        if (symbol.getProperties().hasSourceFile())
        {
            checkFile = symbol.getProperties().getSourceFile();
        }
        else
        {
            checkFile = getFileFromParent(symbol);
        }
        return checkFile;
    }
    
    /**
     * Walks from the symbol itself up through its parents. A compilation unit gives its name plus
     * its compilation directory if it has one, and an image ends the search with null.
     */
    private static ISourceFileName getFileFromParent(ISymbol symbol) throws PropertyException, DebugException
    {
        SourceFileName sfName;
        ISymbol parent = symbol;
        while (parent != null)
        {
            switch (parent.getKind())
            {
                case SymbolKinds.COMPILATION_UNIT :
                    ICompilationUnitSymbol compUnit = parent.asCompilationUnitSymbol();
                    sfName = new SourceFileName(compUnit.getName());
                    if (compUnit.hasCompilationDirectory())
                    {
                        sfName.add(compUnit.getCompilationDirectory());
                    }
                    return sfName;
                case SymbolKinds.IMAGE :
                    return null;
                // For a FILE ancestor, the external flag checked belongs to the starting symbol,
                // not the file; a flagged symbol gets null, otherwise the file symbol's name is
                // used.
                case SymbolKinds.FILE :
                    if (symbol.getProperties().hasExternal() && symbol.getProperties().getExternal())
                    {
                        return null;
                    }
                    else
                    {
                        sfName = new SourceFileName(parent.getName());
                        return sfName;
                    }
            }
            // Other kinds are passed through; running out of parents returns null.
            parent = parent.getParentSymbol();
        }
        return null;
    }
    
    /**
     * Resolve the given expression into a breakpoint address by evaluating it as a C expression.
     * 
     * @param expression The expression to evaluate.
     * @param connection The connection.
     * @param execContext The current execution context.
     * @param symbolContext The symbol context the expression is evaluated in.
     * @return a set holding the resolved address.
     * @throws BreakpointResolutionException thrown if there are problems resolving the expression.
     */
    public static Set<IAddress> resourceExpressionToAddress(String expression,
                                                             IConnection connection,
                                                             IExecutionContext execContext,
                                                             ISymbolContext symbolContext) 
                                                                     throws BreakpointResolutionException
    {
        
        try
        {   
            // The expression is always parsed as C, whatever language the source uses.
            IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
            IExpressionValue value = evaluator.evaluate(expression, symbolContext);
    
            // The value is read as an address in the given execution context, so the result can
            // depend on that context's state.
            IAddress addr = value.readTypedAsAddress(execContext);
            // Exactly one address is returned; any evaluation or read failure is reported against
            // the expression text.
            return Collections.singleton(addr);
        }
        catch(DebugException ev)
        {
            throw new BreakpointResolutionException(Messages.FAILED_TO_RESOLVE_BREAKPOINT_EXPRESSION.format(expression), ev);
        }
    }
}
