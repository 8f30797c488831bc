/*
 * Specialises the wildcard-driven info command for functions. It supplies the command name, the
 * no-match, per-compilation-unit and filter messages, and the selector that picks which symbols
 * are listed. Each match is printed as a C-style declaration, built by a shared CTypeFormatter
 * from the function symbol and its fully qualified name.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.output.SymbolFormatter;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 *
 * Implements the <b>info functions</b> command
 *
 */
public class InfoFuncCommand extends InfoWildcard
{
    /**
     * A single static formatter is shared by all instances of this command.
     */
    private static final CTypeFormatter formatter = new CTypeFormatter();
    private static final String COMMAND_NAME = "info functions";

    public InfoFuncCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    protected String getCommandName()
    {
        return COMMAND_NAME;
    }

    @Override
    protected IFormattedMessage getFailFindMessage()
    {
        // With no pattern the plain "none found" message is used; otherwise the message names the
        // pattern that matched nothing.
        if(pattern==null)
            return Messages.NO_FUNCTIONS_FOUND.format();
        return Messages.NO_MATCHING_FUNCTIONS_FOUND.format(pattern);
    }

    @Override
    protected IMessage getCompUnitNamer()
    {
        return Messages.FUNCTIONS_IN;
    }

    @Override
    protected IMessage getFilterMessage()
    {
        return Messages.INFO_FUNCTION_FILTER;
    }

    @Override
    protected String formatFound(ISymbol s, ISymbolContext context) throws DebugException
    {
        StringBuilder b = new StringBuilder();

        // A new formatter is created for each match, and it supplies only the fully qualified
        // name.
        ISymbolFormatter symbolFormatter = SymbolFormatter.create();

        // The symbol is treated as a function symbol, which relies on getSelector choosing
        // function symbols.
        b.append(formatter.formatVariableType(s.asFunctionSymbol(), symbolFormatter.getFullyQualifiedName(s), context));

        return b.toString();
    }
    @Override
    protected SymbolUtil.GetVarsHelper.InfoRegexSymbolSelector getSelector()
    {
        return SymbolUtil.GetVarsHelper.functionsSelector;
    }
}
