/*
 * Parent handle for MMU commands. The constructor registers v2p, mapped to MMUResolvePhysical, and
 * dumptt, mapped to MMUDumpTTCommand, and getCommand builds an MMUCommand from the parsed input
 * for the handle itself.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.mmu.MMUCommand;
import com.belbelio.debug.interpreter.ds.commands.mmu.MMUDumpTTCommand;
import com.belbelio.debug.interpreter.ds.commands.mmu.MMUResolvePhysical;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class MMUHandle extends ParentCommandHandle {

    private static final String MMU_V2P     = "v2p";
    private static final String MMU_DUMPTT  = "dumptt";

    public MMUHandle(String name, ICommandHandle parent, CommandGroup group) {
        super(name, parent, group);

        // Both children go in the INTERNALS group and take this handle as parent, regardless of
        // the group passed to the constructor.
        factory.addCommand(new ClassBasedHandle(MMU_V2P, MMUResolvePhysical.class, this, CommandGroup.INTERNALS));
        factory.addCommand(new ClassBasedHandle(MMU_DUMPTT, MMUDumpTTCommand.class, this, CommandGroup.INTERNALS));
    }

    /**
     * Returns a new MMUCommand on every call, built from the parsed input and this handle.
     */
    @Override
    public IDSCommand getCommand(ParsedCommand pe) throws DSException {
        return new MMUCommand(pe, this);
    }

}
