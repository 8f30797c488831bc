/*
 * Answers help requests as info messages in the command result. parseParameters must run before
 * executeImpl, because it sets the group or command name. A single parameter is first matched
 * against the command group names; a match shows that group's page from HelpManager. Otherwise the
 * text is looked up as a command description. With no usable parameter, the entry for "help"
 * itself is shown.
 */
package com.belbelio.debug.interpreter.cmm.commands.help;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommand;
import com.belbelio.debug.interpreter.cmm.commands.CommandGroup;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

public class HelpCommand extends AbstractCMMCommand {
    private String commandLookup = null;
    private CommandGroup group = null;
    
    private final HelpManager descParser = HelpManager.getInstance();
    
    @Override
    protected void doInitialize() {
        // nothing to do.
    }
    
    @Override
    public ICommandResult executeImpl(IConnection context,CMMInternalState state) throws CMMException
    {
        if (group != null) {
            String helpText = HelpManager.getInstance().getGroupPage(group);
            printHelpEntries(helpText);
        } else {
            if (commandLookup == null) {
                // No parameter, or more than one, leaves both fields null, so the help entry for
                // the help command is shown.
                commandLookup = "help";
            }
            // Get the resource that describes the selected command.
            String desc = descParser.getDescription(commandLookup);
        
            // print help for the given command only
            if (desc == null) {
                // An unknown command name is reported as info quoting the name, not as an error.
                getCommandResult().addInfo(Messages.NO_HELP.format(commandLookup));
            } else {
                getCommandResult().addInfo(new UnlocalisedMessage(desc));
            }
        }
        
        
        return getCommandResult();
    }
    
    private void printHelpEntries(String helpText) {
        getCommandResult().addInfo(new UnlocalisedMessage(helpText));        
    }

    @Override
    protected void parseParameters(Parameter[] parameters)
    {
        // Only exactly one parameter is used; "help a b" falls through to the default entry.
        if (parameters.length == 1)
        {            
            // Extract the parameter content
            String text = parameters[0].getContent();
                        
            group = getGroup(text);
            if (group == null) {
                commandLookup = text;
            }
        }
    }
    
    private CommandGroup getGroup(String text) {
        for (CommandGroup group : CommandGroup.values()) {
            // Group matching uses toString and is case-sensitive, unlike the lowercased command
            // lookup.
            if (group.toString().equals(text)) {
                return group;
            }
        }            
        
        return null;
    }
}
