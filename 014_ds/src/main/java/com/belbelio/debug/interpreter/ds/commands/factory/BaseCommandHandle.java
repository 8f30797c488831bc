package com.belbelio.debug.interpreter.ds.commands.factory;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.help.HelpManager;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Contains the common functionality for all command handles
 */
public abstract class BaseCommandHandle implements ICommandHandle {

    /**
     * Log
     */
    private static final Log LOG = LogFactory.getLog(BaseCommandHandle.class);

    private final ICommandHandle parent;
    private final ICommandHandle canonicaHandle;
    private final String name;
    private final CommandGroup group;

    /**
     * Default constructor
     * 
     * @param name The name of the command
     * @param parent The parent object that points to this handle
     * @param group The group that this sits in
     */
    public BaseCommandHandle(String name, ICommandHandle parent, CommandGroup group) {
        this.parent = parent;
        // With no canonical handle given, the handle is its own canonical handle.
        this.canonicaHandle = this;
        this.name = name;
        this.group = group;
    }

    /**
     * Constructor
     * 
     * @param name The name of the command
     * @param canonicaHandle The canonical handle of the command
     * @param parent The parent object that points to this handle
     * @param group The group that this sits in
     */
    public BaseCommandHandle(String name, ICommandHandle canonicaHandle, ICommandHandle parent, CommandGroup group) {
        this.parent = parent;
        this.canonicaHandle = canonicaHandle;
        this.name = name;
        this.group = group;
    }

    @Override
    public ICommandHandle getParentHandle() {
        return parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ICommandHandle getCanonicalHandle() {
        return canonicaHandle;
    }

    @Override
    public CommandGroup getGroup() {
        return group;
    }

    /**
     * Builds the built-in help for the command.
     * 
     * @return The help string, or an empty string if none is available
     */
    protected String getBuiltinHelp() {
        String help = null;
        try {
            // A failed help lookup is logged, and like a missing description it ends as an empty
            // string, so this method never returns null.
            String fullCommand = getFullCommand(this);
            HelpManager manager = HelpManager.getInstance();
            help = manager.getDescription(fullCommand);

        } catch (DSException de) {
            LOG.warn(de.getFormattedMessage(), de);
        }

        if (help == null) {
            help = ""; //$NON-NLS-1$
        }

        return help;

    }

    /**
     * Navigates the tree and returns the fully qualified name of the command.
     * 
     * @param handle The handle to build the command for
     * @return The fully-qualified command
     */
    protected String getFullCommand(ICommandHandle handle) {
        // Handles are pushed from this one up to the root, so popping yields the root first. For
        // example, "b" under "a" builds "a.b".
        Deque<ICommandHandle> handles = new ArrayDeque<ICommandHandle>();

        ICommandHandle current = handle;
        while (current != null) {
            handles.push(current);
            current = current.getParentHandle();
        }

        StringBuilder b = new StringBuilder();
        String separator = ""; //$NON-NLS-1$
        while (!handles.isEmpty()) {
            b.append(separator);
            // Using canonical names means a path through an alias produces the same help key as a
            // path through the command it stands for.
            ICommandHandle h = handles.pop().getCanonicalHandle(); // We must always build the canonical name here
            b.append(h.getName());
            separator = "."; //$NON-NLS-1$
        }

        return b.toString();
    }

    /**
     * Base functionality for sub-classes that cannot have their help re-defined
     */
    @Override
    public void setTextHelp(String textHelp) throws DSException {
        // The default rejects any help change and names the dotted full command in the message.
        // Handles that accept new help override this.
        throw new DSException(Messages.CANNOT_REDEFINE_BUILTIN_COMMAND.format(getFullCommand(this)));
    }
}
