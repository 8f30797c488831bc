package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.math.Sets;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 'info classes' command implementation.
 */
public class InfoClassesCommand extends InfoWildcard {

    /**
     * Static and shared. listClasses uses the same selector as the command, so both find the same
     * classes.
     */
    private final static CTypeFormatter formatter = new CTypeFormatter();	
    private final static SymbolUtil.GetVarsHelper.InfoRegexSymbolSelector selector = SymbolUtil.GetVarsHelper.classesSelector;
    private final static String COMMAND_NAME = "info classes";
    
    /**
     * 'info classes' command constructor.
     * 
     * @param pe Parsed command
     * @param handle Command handle
     */
    public InfoClassesCommand(ParsedCommand pe, ICommandHandle handle) {
        super(pe, handle);
    }
    
    @Override
    protected String getCommandName() {
        return COMMAND_NAME;
    }
    
    @Override
    protected IFormattedMessage getFailFindMessage() {
        // A null pattern means no filter was given, so the message without a pattern is used.
        if( pattern == null ) {
            return Messages.NO_CLASSES_FOUND.format();
        }
        else {
            return Messages.NO_MATCHING_CLASSES_FOUND.format(pattern);
        }
    }
    
    @Override
    protected IMessage getCompUnitNamer() {
        return Messages.CLASSES_IN;
    }
    
    @Override
    protected IMessage getFilterMessage() {
        return Messages.INFO_CLASSES_FILTER;
    }

    @Override
	protected String formatFound(ISymbol s, ISymbolContext context) throws DebugException {
        StringBuilder b = new StringBuilder();
        // Class symbols are formatted through their type view.
        b.append(formatter.formatType(s.asTypeSymbol(), context));
        return b.toString();
    }

    @Override
    protected SymbolUtil.GetVarsHelper.InfoRegexSymbolSelector getSelector() {
        return selector;
    }
    
    /**
     * List the classes visible in a particular context.
     *
     * @param execContext
     *            Details of the current execution context
     * @param context
     *            Context to search.
     * @return A list of classes that we can see in this context.
     * @throws DebugException
     *             If there is an issue getting the symbol information.
     */
    public static Set<ISymbol> listClasses(IExecutionContext execContext, ISymbolContext context) throws DebugException {
        // The per-scope maps are flattened into one set, so symbols that are equal under equals()
        // appear once.
        List<Map<String, List<ISymbol>>> vars = SymbolUtil.getVars(execContext, context, selector, null, null);
        return Sets.flatten(vars);
    }
}
