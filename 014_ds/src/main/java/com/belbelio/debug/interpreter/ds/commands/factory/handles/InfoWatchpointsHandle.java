/*
 * Parent handle for the watchpoints word. Its constructor registers one child, capabilities,
 * mapped to InfoWatchpointsCapabilitiesCommand in the STATUS group, and getCommand builds a
 * command for the handle itself from the parsed input.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.InfoBreakPoints;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.InfoWatchpointsCapabilitiesCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class InfoWatchpointsHandle extends ParentCommandHandle {

    private static final String WATCHPOINTS_CAPABILITIES = "capabilities";

    public InfoWatchpointsHandle (String name, ICommandHandle parent, CommandGroup group) {
        super(name, parent, group);

        factory.addCommand (new ClassBasedHandle(WATCHPOINTS_CAPABILITIES, InfoWatchpointsCapabilitiesCommand.class, this, CommandGroup.STATUS));
    }

    /**
     * Each call returns a new InfoBreakPoints, not a class specific to watchpoints, with this
     * handle as the second argument.
     */
    @Override
    public IDSCommand getCommand (ParsedCommand pe) throws DSException {
        return new InfoBreakPoints(pe, this);
    }

}
