/*
 * Describes a user-defined command to the DS command factory. It is a leaf with no child factory
 * or parent, is not builtin, is its own canonical handle and always reports
 * CommandGroup.USERDEFINED. getCommand turns each parsed invocation into a DefinedCommand built
 * from that invocation, this handle and the stored subcommand list.
 */
package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.DefinedCommand;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.DSCommandFactory;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 *
 * The command handle for user-defined commands.
 */
public class DefinedCommandHandle implements ICommandHandle
{

    private final String name;
    /**
     * Not final: setTextHelp can replace it after construction, and it may be null.
     */
    private String textHelp;
    /**
     * Holds the caller's list itself rather than a copy, so later changes to that list are seen by
     * commands created afterwards.
     */
    private final List<String> subCommands;
    /**
     * Construct a new DefinedCommandHandle.
     * 
     * @param name This command's name
     * @param subCommands The subcommands that the command will execute.
     * @param textHelp This command's help text (can be null)
     */
    public DefinedCommandHandle(String name, List<String> subCommands, String textHelp)
    {
        super();
        this.name = name;
        this.subCommands = subCommands;
        this.textHelp = textHelp;
    }

    @Override
    public boolean hasChildren()
    {
        return false;
    }

    @Override
    public DSCommandFactory getChildFactory()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean isBuiltin()
    {
        return false;
    }

    @Override
    public ICommandHandle getCanonicalHandle()
    {
        return this;
    }

    @Override
    public String getTextHelp()
    {
        return textHelp;
    }

    @Override
    public void setTextHelp(String textHelp)
    {
        this.textHelp = textHelp;
    }

    @Override
    public CommandGroup getGroup()
    {
        return CommandGroup.USERDEFINED;
    }

    @Override
    public IDSCommand getCommand(ParsedCommand pe) throws DSException
    {
        // A new DefinedCommand is made on every call; the handle keeps no per-invocation state.
        return new DefinedCommand(pe,this, subCommands);
    }

    @Override
    public ICommandHandle getParentHandle()
    {
        return null;
    }

}
