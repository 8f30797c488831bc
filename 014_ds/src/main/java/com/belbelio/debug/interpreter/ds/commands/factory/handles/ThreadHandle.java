/*
 * Parent handle for thread commands. The constructor registers one child, apply, mapped to
 * ThreadApplyCommand in the RUNNING group, and getCommand builds a ThreadCommand from the parsed
 * input for the handle itself.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.ThreadApplyCommand;
import com.belbelio.debug.interpreter.ds.commands.ThreadCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class ThreadHandle extends ParentCommandHandle {

    public ThreadHandle (String name, ICommandHandle parent, CommandGroup group) {
        super(name, parent, group);

        // The child word is a literal here rather than a constant. Its group is fixed at RUNNING
        // regardless of the group given to the constructor.
        factory.addCommand(new ClassBasedHandle("apply", ThreadApplyCommand.class, this, CommandGroup.RUNNING));
    }

    @Override
    public IDSCommand getCommand (ParsedCommand pe) throws DSException {
        return new ThreadCommand(pe, this);
    }

}
