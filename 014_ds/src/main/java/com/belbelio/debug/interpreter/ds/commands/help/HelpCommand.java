/*
 * Answers the help command: validate gathers the positional parameters as the words of the command
 * to look up. execute joins them into one space-separated name and asks the interpreter for its
 * help text, or falls back to the general "help" page from the shared HelpManager when none were
 * given. The text found is added as a single info message to the command result.
 */
package com.belbelio.debug.interpreter.ds.commands.help;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.util.ArrayList;
import java.util.List;

public class HelpCommand extends AbstractDSCommand
{
    private final HelpManager descParser = HelpManager.getInstance();

    /**
     * Filled by validate, so validate must run before execute; an empty list selects the general
     * help page.
     */
    private final List<String> commands = new ArrayList<String>();

    public HelpCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
            throws DSException
    {
        String desc;

        if (commands.size() > 0)
        {
            // For parameters "break" and "set" this yields "break set".
            String command = getFullCommand(commands);
            desc = state.getInterpreter().getCommandHelp(command);
        }
        else
        {
            desc = descParser.getDescription("help");
        }

        printHelpEntries(desc);

        return getCommandResult();
    }

    private void printHelpEntries(String helpText)
    {
        getCommandResult().addInfo(new UnlocalisedMessage(helpText));
    }

    @Override
    public void validate(IConnection context) throws DSException
    {
        checkNoFlags();

        for (Parameter parameter : getParameters())
        {
            commands.add(parameter.getValue());
        }
    }

    private String getFullCommand(List<String> components)
    {
        StringBuilder builder = new StringBuilder();
        for (String command : commands)
        {
            builder.append(command);
            builder.append(' ');
        }

        // The trailing space added after the last word is removed by trim.
        return builder.toString().trim();
    }
}
