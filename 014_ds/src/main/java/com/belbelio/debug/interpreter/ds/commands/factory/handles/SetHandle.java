/*
 * Parent handle for set commands. The constructor registers the child variable with the short
 * alias var, and getCommand builds a SetCommand from the parsed input for the handle itself.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.set.SetCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class SetHandle extends ParentCommandHandle {

    public SetHandle(String name, ICommandHandle parent, CommandGroup group) {
        super(name, parent, group);

        // The child maps to SetCommand, the same class getCommand builds, so set and set variable
        // yield the same kind of command.
        factory.addCommand(new ClassBasedHandle("variable", SetCommand.class, this, CommandGroup.STATUS));
        // The alias follows the registration of variable, the name it refers to.
        factory.addAliasCommand("variable", "var");
    }

    @Override
    public IDSCommand getCommand(ParsedCommand pe) throws DSException {
        return new SetCommand(pe, this);
    }
}
