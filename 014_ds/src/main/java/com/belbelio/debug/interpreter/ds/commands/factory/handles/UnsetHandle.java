/*
 * Parent handle for unset commands. The constructor registers one child, substitute-path, mapped
 * to UnsetSubstitutePathCommand in the STATUS group, and getCommand builds an UnsetCommand from
 * the parsed input for the handle itself.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.unset.UnsetCommand;
import com.belbelio.debug.interpreter.ds.commands.unset.UnsetSubstitutePathCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class UnsetHandle extends ParentCommandHandle {

    private static final String UNSET_SUBSTITUE_PATH = "substitute-path";

    public UnsetHandle(String name, ICommandHandle parent, CommandGroup group) {
        super(name, parent, group);

        // The child takes this handle as parent and the STATUS group, independent of the group
        // passed in.
        factory.addCommand(new ClassBasedHandle(UNSET_SUBSTITUE_PATH, UnsetSubstitutePathCommand.class, this, CommandGroup.STATUS));
    }


    /**
     * A new UnsetCommand is made per call, with this handle passed as its second argument.
     */
    @Override
    public IDSCommand getCommand (ParsedCommand pe) throws DSException {
        return new UnsetCommand(pe, this);
    }

}
