/*
 * Makes a parent handle for a user-defined group of commands. The group is always USERDEFINED and
 * is never built in. Its command is a plain parent command with nothing added, so it acts only as
 * a container.
 */
package com.belbelio.debug.interpreter.ds.commands.external;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * A user-defined group of external commands
 */
public class ExternalCommandGroup extends ParentCommandHandle {

    public ExternalCommandGroup(String name, ICommandHandle parentHandle, String helpString) {
        // The group passed to the super constructor is fixed to USERDEFINED, so callers cannot
        // place an external group elsewhere.
        super(name, parentHandle, helpString, CommandGroup.USERDEFINED);
    }

    /**
     * @return false, external commands are never built in
     */
    @Override
    public boolean isBuiltin() {
        return false;
    }

    @Override
    public IDSCommand getCommand(ParsedCommand pe) throws DSException {
        // The anonymous subclass overrides nothing, so parsing and running are left to
        // AbstractParentCommand, with this group as its handle.
        return new AbstractParentCommand(pe, this) {
            // Nothing to do
        };
    }

}
