/*
 * Parent handle for memory commands. The constructor registers five children, auto, debug-cache,
 * fill, set and set_typed, each mapped through a ClassBasedHandle to its command class, and
 * getCommand builds a MemoryCommand from the parsed input for the handle itself.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.memory.MemTypedSetCommand;
import com.belbelio.debug.interpreter.ds.commands.memory.MemoryAuto;
import com.belbelio.debug.interpreter.ds.commands.memory.MemoryCacheCommand;
import com.belbelio.debug.interpreter.ds.commands.memory.MemoryCommand;
import com.belbelio.debug.interpreter.ds.commands.memory.MemoryFillCommand;
import com.belbelio.debug.interpreter.ds.commands.memory.MemorySetCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class MemoryHandle extends ParentCommandHandle {

    /**
     * Public, unlike the child words, so code outside this class can read it.
     */
    public  static final String MEMORY_COMMAND  = "mem";
    private static final String MEMORY_AUTO     = "auto";
    private static final String MEMORY_CACHE    = "debug-cache";
    private static final String MEMORY_SET      = "set";
    private static final String MEMORY_SET_TYPED= "set_typed";
    private static final String MEMORY_FILL     = "fill";

    public MemoryHandle (String name, ICommandHandle parent, CommandGroup group) {
        super(name, parent, group);

        // All five children take this handle as parent and the DATA group, whatever group the
        // handle itself was given. They are added in the order auto, debug-cache, fill, set,
        // set_typed.
        factory.addCommand(new ClassBasedHandle(MEMORY_AUTO,    MemoryAuto.class, this, CommandGroup.DATA));
        factory.addCommand(new ClassBasedHandle(MEMORY_CACHE,   MemoryCacheCommand.class, this, CommandGroup.DATA));
        factory.addCommand(new ClassBasedHandle(MEMORY_FILL,    MemoryFillCommand.class, this, CommandGroup.DATA));
        factory.addCommand(new ClassBasedHandle(MEMORY_SET,     MemorySetCommand.class, this, CommandGroup.DATA));
        // set_typed maps to MemTypedSetCommand, a class separate from MemorySetCommand behind set.
        factory.addCommand(new ClassBasedHandle(MEMORY_SET_TYPED, MemTypedSetCommand.class, this, CommandGroup.DATA));
    }

    /**
     * Returns a new MemoryCommand on each call.
     */
    @Override
    public IDSCommand getCommand (ParsedCommand pe) throws DSException {
        return new MemoryCommand(pe, this);
    }

}
