package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * 'info' command implementation.
 */
public class InfoCommand extends AbstractParentCommand {

    /**
     * 'info' command constructor.
     * 
     * @param pe Parsed command
     * @param handle Command handle
     */
    public InfoCommand(ParsedCommand pe, ICommandHandle handle) {
        // Parent of the 'info' subcommands. Nothing is added beyond AbstractParentCommand.
        super(pe, handle);
        
    }
    
}
