package com.belbelio.debug.interpreter.ds.commands.factory;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * A node in the command tree. Each handle knows its parent, and only handles with children provide
 * a child factory for their sub-commands.
 */
public interface ICommandHandle {

    /**
     * @return true if this command has sub-commands
     */
    boolean hasChildren();

    /**
     * Only meaningful when hasChildren() is true. Leaf handles return null.
     */
    DSCommandFactory getChildFactory();

    /**
     * Null at the top level, which is where getFullCommand stops walking.
     */
    ICommandHandle getParentHandle();

    /**
     * @return The name of the command
     */
    String getName();

    /**
     * @return The canonical handle, which may be different for aliases
     */
    ICommandHandle getCanonicalHandle();

    /**
     * @return true if the command is built in, or false if it's a user defined command
     */
    boolean isBuiltin();

    /**
     * @return The text-help for this command
     */
    String getTextHelp();

    /**
     * Sets the text help for the command.
     * 
     * @param textHelp The text help to add to the command.
     * @throws DSException If the command does not support a new help string.
     */
    void setTextHelp(String textHelp) throws DSException;

    /**
     * @return The group this command belongs to.
     */
    CommandGroup getGroup();

    /**
     * @param pe The command line
     * @return The built and constructed command object
     * @throws DSException If something goes wrong
     */
    IDSCommand getCommand(ParsedCommand pe) throws DSException;
}
