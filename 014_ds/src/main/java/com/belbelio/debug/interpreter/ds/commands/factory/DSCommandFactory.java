package com.belbelio.debug.interpreter.ds.commands.factory;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.CommandNotFoundException;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.util.tree.CharTree;
import com.belbelio.util.tree.CharTree.AmbiguousException;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Controls access to command construction based on the command names. Convenience methods are provided to build commands and command help.
 */
public class DSCommandFactory {

    /**
     * The command factory mapping operational commands
     */
    protected final CharTree<ICommandHandle> cmdTree;

    /**
     * The list of command names that may include multi-word commands
     */
    protected final SortedSet<String> commandNames;

    /**
     * Starts true because nothing has been listed yet. It is set again whenever a command is added
     * here or beneath this factory, and cleared by listCommandNames().
     */
    public boolean isDirty = true;

    /**
     * Constructor
     */
    public DSCommandFactory() {
        this.cmdTree = new CharTree<ICommandHandle>(true);
        // Sorted and de-duplicated, so adding a second handle with the same name leaves a single
        // entry here.
        this.commandNames = new TreeSet<String>();
    }

    public void addCommand(ICommandHandle handle) {

        cmdTree.addNode(handle.getName(), handle);
        commandNames.add(handle.getName());
        setDirty(true);

        // Force all of the command handles up the chain to update their trees
        handle = handle.getParentHandle();
        // Every ancestor that has a child factory is marked dirty, so listings cached at each
        // level are rebuilt. The walk stops at the root or at the first handle without children.
        while ((handle != null) && handle.hasChildren()) {
            handle.getChildFactory().setDirty(true);
            handle = handle.getParentHandle();
        }
    }

    private void setDirty(boolean b) {
        isDirty = true;
    }

    /**
     * Adds an alias for this command with the name aliasName
     * 
     * @param canonicalName The name of the canonical DS command
     * @param aliasName The name of the command alias
     * @throws IllegalArgumentException If the command can't be found
     */
    public void addAliasCommand(String canonicalName, String aliasName) {
        ICommandHandle canonicalHandle;
        try {
            // The canonical name goes through the same lookup as user input. An unknown or
            // ambiguous name therefore fails here with an IllegalArgumentException.
            canonicalHandle = lookupCommand(canonicalName);
        } catch (DSException ds) {
            throw new IllegalArgumentException("Tried to create an alias \"" + aliasName + "\"" + "for a command \"" + canonicalName
                    + "\"that cannot be found", ds);
        }

        // The alias is added to this factory, but it keeps the canonical handle's parent.
        AliasCommandHandle aliasHandle = new AliasCommandHandle(aliasName, canonicalHandle, canonicalHandle.getParentHandle());
        addCommand(aliasHandle);
    }

    /**
     * Creates a command. This is a convenience method.
     * 
     * @param commandQueryString The canonical name of the command to operate on
     * @param parsedCommand The command that's being executed.
     * @return The DS command that was requested
     * @throws DSException If the command cannot be found
     */
    public IDSCommand getCommand(String commandQueryString, ParsedCommand parsedCommand) throws DSException {

        // A null query gets the same CommandNotFoundException type as an unknown one, with an
        // empty query string.
        if (commandQueryString == null) {
            throw new CommandNotFoundException(Messages.COMMAND_IS_NULL, ""); //$NON-NLS-1$
        }

        ICommandHandle commandHandle = lookupCommand(commandQueryString);

        return commandHandle.getCommand(parsedCommand);
    }

    public ICommandHandle lookupCommandAndCheckAmbiguous(String commandQueryString) throws AmbiguousException, DSException {
        // A null node means no match. An ambiguous query is left to the caller as an
        // AmbiguousException.
        ICommandHandle node = cmdTree.lookup(commandQueryString);
        if (node == null) {
            throw new CommandNotFoundException(Messages.COMMAND_NOT_FOUND.format(commandQueryString), commandQueryString);
        }

        return node;
    }

    /**
     * Utility function to translate an input command into the command node. This throws an exception if there are ambiguous commands that match the given
     * input string.
     * 
     * @param commandQueryString The name of the command to lookup
     * @return The matching handle
     * @throws DSException If the command cannot be found or the partial command isn't unique.
     */
    public ICommandHandle lookupCommand(String commandQueryString) throws DSException {
        try {
            return lookupCommandAndCheckAmbiguous(commandQueryString);
        } catch (AmbiguousException e) {
            AmbiguousException ae = e;
            StringBuilder b = getAmbiguousCommands(commandQueryString, ae);
            // Ambiguity is reported as CommandNotFoundException, so callers need to handle only
            // one failure type.
            throw new CommandNotFoundException(Messages.AMBIGUOUS_COMMAND.format(commandQueryString, b.toString()), commandQueryString);

        }
    }

    /**
     * Creates an exception message for an ambiguous command
     * 
     * @param commandQueryString The command string with the ambiguous query
     * @param ae The high-level ambiguous exception
     * @return A string builder containing a comma-separated list of matching commands
     * @throws DSException If there's a problem
     */
    public StringBuilder getAmbiguousCommands(String commandQueryString, AmbiguousException ae) throws DSException {
        StringBuilder b = new StringBuilder();
        String separator = ""; //$NON-NLS-1$
        // Completions are joined with ", ". For example, completions "stepi" and "steps" give
        // "stepi, steps".
        for (String s : ae.getCompletions()) {
            b.append(separator);
            b.append(s);
            separator = ", "; //$NON-NLS-1$
        }
        return b;
    }

    /**
     * @return The set of known command names
     */
    public Set<String> listCommandNames() {
        // The result is a HashSet, so its order is not the sorted order of commandNames.
        Set<String> allCommands = new HashSet<String>();
        for (String s : commandNames) {
            Set<String> newCommands = listCommandNames(s);
            allCommands.addAll(newCommands);
        }
        // This clears only this factory's flag. Child factories clear their own flags in the
        // recursive call.
        isDirty = false;
        return allCommands;
    }

    /**
     * Enumerates all of the commands stored in the CharTree that lives under a particular root
     * 
     * @param rootName The root to enumerate down
     * @return All of the child valid node names stored in the tree.
     */
    private Set<String> listCommandNames(String rootName) {
        Set<String> commands = new HashSet<String>();

        try {
            ICommandHandle cmd = cmdTree.lookup(rootName);
            if (cmd == null) {
                return commands;
            }

            // Commands in the INTERNALS group, together with all their sub-commands, are left out
            // of the listing.
            if (cmd.getGroup().equals(CommandGroup.INTERNALS)) {
                return commands;
            }

            commands.add(cmd.getName());

            if (cmd.hasChildren()) {
                // Collect all of our children
                DSCommandFactory childFactory = cmd.getChildFactory();
                for (String childName : childFactory.listCommandNames()) {
                    // Sub-command names are prefixed with the parent and a space. For example,
                    // "show" with child "width" yields "show width".
                    commands.add(rootName + " " + childName); //$NON-NLS-1$
                }
            }
        } catch (AmbiguousException e) {
            // Nothing to do
        }

        return commands;
    }

}
