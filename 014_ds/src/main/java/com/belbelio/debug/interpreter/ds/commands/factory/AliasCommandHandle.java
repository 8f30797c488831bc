/*
 * Gives an existing command a second name. The alias keeps its own name and parent, and passes
 * every other query to the canonical handle. DSCommandFactory.addAliasCommand creates it with the
 * canonical handle's parent, so the alias sits beside its target. Help, group, built-in state,
 * children and command creation are therefore always the target's.
 */
package com.belbelio.debug.interpreter.ds.commands.factory;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Represents an alias of a command that's already in the interpreter.
 */
public class AliasCommandHandle implements ICommandHandle {

    /**
     * The handle this alias is for
     */
    private final ICommandHandle canonicalHandle;

    /**
     * The parent of this alias
     */
    private final ICommandHandle parentHandle;

    /**
     * The new name for the alias handle
     */
    private final String name;

    public AliasCommandHandle(String name, ICommandHandle canonicalHandle, ICommandHandle parentHandle) {
        this.canonicalHandle = canonicalHandle;
        this.parentHandle = parentHandle;
        this.name = name;
    }

    @Override
    public boolean hasChildren() {
        return canonicalHandle.hasChildren();
    }

    @Override
    public DSCommandFactory getChildFactory() {
        return canonicalHandle.getChildFactory();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ICommandHandle getCanonicalHandle() {
        // BaseCommandHandle.getFullCommand puts this target in place of the alias on the path, so
        // full names and help lookups use the canonical name.
        return canonicalHandle;
    }

    /**
     * @return The canonical command help
     */
    @Override
    public String getTextHelp() {
        return canonicalHandle.getTextHelp();
    }

    @Override
    public CommandGroup getGroup() {
        return canonicalHandle.getGroup();
    }

    @Override
    public IDSCommand getCommand(ParsedCommand pe) throws DSException {
        // The canonical handle builds the command, so the alias runs exactly as the target name
        // would.
        return canonicalHandle.getCommand(pe);

    }

    @Override
    public boolean isBuiltin() {
        return canonicalHandle.isBuiltin();
    }

    @Override
    public ICommandHandle getParentHandle() {
        return parentHandle;
    }

    @Override
    public void setTextHelp(String textHelp) throws DSException {
        // Passes the new help to the target, so it shows under both names; any refusal also comes
        // from the target.
        canonicalHandle.setTextHelp(textHelp);
    }

}
