package com.belbelio.debug.interpreter.ds.commands.factory;

import com.belbelio.debug.interpreter.ds.commands.CommandGroup;

/**
 * No-child implementation of a command handle
 */
public abstract class LeafCommandHandle extends BaseCommandHandle implements ICommandHandle {

    /**
     * The help text for the command
     */
    private final String textHelp;

    /**
     * Constructor
     * 
     * @param canonicalName The canonical name of the command
     * @param parentHandle The parent of this node, which could be null.
     * @param group The group to add this command to
     */
    public LeafCommandHandle(String canonicalName, ICommandHandle parentHandle, CommandGroup group) {
        super(canonicalName, parentHandle, group);
        // This runs after super has set the name and parent, which the dotted-name lookup needs.
        // The result is never null.
        this.textHelp = getBuiltinHelp();
    }

    /**
     * Constructor
     * 
     * @param canonicalName The canonical name of the command
     * @param textHelp The help text for the command
     * @param parentHandle The parent of this node, which could be null.
     * @param group The group to add this command to
     */
    public LeafCommandHandle(String canonicalName, String textHelp, ICommandHandle parentHandle, CommandGroup group) {
        super(canonicalName, parentHandle, group);
        // Only null falls back to the built-in lookup. An empty string is kept as given.
        if (textHelp == null) {
            this.textHelp = getBuiltinHelp();
        } else {
            this.textHelp = textHelp;
        }
    }

    /**
     * @return false
     */
    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public DSCommandFactory getChildFactory() {
        // Leaves have no sub-commands. Callers check hasChildren() first, as
        // DSCommandFactory.addCommand does.
        return null;
    }

    /**
     * @return The command help for this command
     */
    @Override
    public String getTextHelp() {
        return textHelp;
    }

}
