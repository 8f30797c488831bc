package com.belbelio.debug.interpreter.ds.commands.factory;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.help.HelpManager;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.lang.reflect.InvocationTargetException;

/**
 * A basic handle that's based on a java class
 */
public class ClassBasedHandle extends LeafCommandHandle {

    /**
     * The java class that represents the command.
     */
    private final Class<? extends IDSCommand> commandClass;

    /**
     * The text help for the command
     */
    private final String textHelp;

    /**
     * Constructor
     * 
     * @param canonicalName The canonical name of the command
     * @param commandClass The java class that represents the command
     * @param parentHandle The handle's parent
     * @param group The group
     */
    public ClassBasedHandle(String canonicalName, Class<? extends IDSCommand> commandClass, ICommandHandle parentHandle, CommandGroup group) {
        super(canonicalName, parentHandle, group);
        this.commandClass = commandClass;

        // The super constructor has already set the name and parent, which the walk up the tree
        // needs.
        String qualifiedCommand = getFullCommand(this);

        String textHelp;
        try {
            HelpManager manager = HelpManager.getInstance();
            textHelp = manager.getDescription(qualifiedCommand);
        } catch (DSException e) {
            textHelp = null;
        }

        // Unlike LeafCommandHandle's empty-string fallback, this copy is null when the lookup
        // throws or finds nothing, and getTextHelp returns it.
        this.textHelp = textHelp;

    }

    @Override
    public IDSCommand getCommand(ParsedCommand pe) throws DSException {

        // Each call reflectively creates a new instance through the (ParsedCommand,
        // ICommandHandle) constructor. A class without that constructor fails with
        // UNABLE_TO_CREATE_COMMAND.
        try {
            // This constructor must exist on all built-in commands
            return commandClass.getConstructor(ParsedCommand.class, ICommandHandle.class).newInstance(pe, this);
        } catch (IllegalArgumentException e) {
            throw new DSException(Messages.UNABLE_TO_CREATE_COMMAND, e);
        } catch (InstantiationException e) {
            throw new DSException(Messages.UNABLE_TO_CREATE_COMMAND, e);
        } catch (IllegalAccessException e) {
            throw new DSException(Messages.UNABLE_TO_CREATE_COMMAND, e);
        } catch (InvocationTargetException e) {
            // A DSException thrown by the command's constructor is rethrown unchanged so its own
            // message reaches the caller. Other causes are wrapped.
            if (e.getCause() instanceof DSException) {
                throw (DSException) e.getCause();
            } else {
                throw new DSException(Messages.UNABLE_TO_CREATE_COMMAND, e);
            }
        } catch (SecurityException e) {
            throw new DSException(Messages.UNABLE_TO_CREATE_COMMAND, e);
        } catch (NoSuchMethodException e) {
            throw new DSException(Messages.UNABLE_TO_CREATE_COMMAND, e);
        }
    }

    @Override
    public boolean isBuiltin() {
        return true;
    }

    @Override
    public String getTextHelp() {
        return textHelp;
    }

}
