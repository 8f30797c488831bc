/*
 * Prints symbol diagnostics for the connection. First comes the source location table's own string
 * form, then a walk of the whole symbol tree from the root that tallies symbols by kind, property
 * keys and children. The tallies live in instance fields: printSymbolDiagnostics resets them, the
 * recursive walk fills them, and the report reads them before the kind map is cleared. Kinds are
 * listed by descending count, followed by totals and per-symbol averages.
 */
package com.belbelio.debug.interpreter.ds.commands.diagnostic;

import com.belbelio.debug.core.engine.symbols.Symbol;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiagnosticSymbols extends AbstractDSCommand
{
    /**
     * Maps each symbol kind to how many walked symbols have it; non-null only while
     * printSymbolDiagnostics runs.
     */
    private Map<Integer, Integer> kindToCountMap;
    private int symbolCount;
    private long propertyCount;
    /**
     * Counts only symbols reached as children, so the root is never included.
     */
    private long childCount;

    public DiagnosticSymbols(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException
    {
        ICommandResult result = new CommandResult();
        printSourceLocationDiagnostics(context, result);
        printSymbolDiagnostics(context, result);
        return result;
    }

    private void printSourceLocationDiagnostics(IConnection context, ICommandResult result) throws FeatureNotSupportedException, DebugException
    {
        ISourceLocationTable table = context.getSymbolController().getSourceLocationTable();
        result.addInfo(new UnlocalisedMessage(table.toString()));
    }

    /**
     * An absent kind reads as 0, so the first increment stores 1.
     */
    private int getKindToCountMapValue(int key)
    {
        Integer count = kindToCountMap.get(key);
        return count != null ? count : 0;
    }

    private void incrementKindToCountMapValue(int key)
    {
        kindToCountMap.put(key, getKindToCountMapValue(key) + 1);
    }

    /**
     * Depth-first: each symbol is counted before its children, and the recursion goes as deep as
     * the tree.
     */
    private void populateKindToCountMap(ISymbol symbol) throws DebugException
    {
        ++symbolCount;
        ISymbolProperties props = symbol.getProperties();
        int propCount = props.getPropertyKeys().size();
        propertyCount += propCount;
        int kind = symbol.getKind();
        incrementKindToCountMapValue(kind);

        // don't walk into the children of symbols that have a provider
        if (symbol.getProperties().hasProvider())
        {
            return;
        }
        // A symbol's children are added to childCount once, here, and each is then counted as a
        // symbol by its own call.
        List<ISymbol> children = symbol.findChildSymbols(null);
        if (children.size() == 0)
        {
            return;
        }
        childCount += children.size();
        for (ISymbol child : children)
        {
            populateKindToCountMap(child);
        }
    }

    private void printSymbolDiagnostics(IConnection context, ICommandResult result) throws DebugException
    {
        kindToCountMap = new HashMap<Integer, Integer>();
        symbolCount = 0;
        propertyCount = 0;
        childCount = 0;

        ISymbol root = context.getSymbolController().getSymbolTable().getRootSymbol();
        populateKindToCountMap(root);

        result.addInfo(Messages.SYMBOL_TYPE_COUNTS.format());
        Set<Map.Entry<Integer, Integer>> entrySet = kindToCountMap.entrySet();
        List<Map.Entry<Integer, Integer>> sortedList = new ArrayList<Map.Entry<Integer, Integer>>(entrySet);
        // Sorts by count, highest first, by comparing o2 to o1. For example, counts 3 and 7 list
        // the 7 first; equal counts keep the HashMap's iteration order because the sort is stable.
        Comparator<Map.Entry<Integer, Integer>> c = new Comparator<Map.Entry<Integer, Integer>>()
        {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2)
            {
                return (o2).getValue().compareTo((o1).getValue());
            }
        };
        Collections.sort(sortedList, c);

        for (Map.Entry<Integer, Integer> entry : sortedList)
        {
            result.addInfo(new UnlocalisedMessage("  " + Symbol.kindToString(entry.getKey()) + ": " + entry.getValue()));
        }

        result.addInfo(Messages.SYMBOL_COUNT.format(symbolCount));
        result.addInfo(Messages.PROPERTIES_COUNT.format(propertyCount));
        // symbolCount is at least 1 here because the root is always counted. For example, a root
        // with two children holding 1, 3 and 3 property keys gives 3 symbols and 7 properties:
        // 2.33 properties and 2/3 = 0.67 children per symbol.
        result.addInfo(Messages.AVERAGE_PROPERTIES_PER_SYMBOL.format((double) propertyCount / symbolCount));
        result.addInfo(Messages.AVERAGE_CHILDREN_PER_SYMBOL.format((double) childCount / symbolCount));

        // Dropped so the map isn't held between runs.
        kindToCountMap = null;
    }
}
