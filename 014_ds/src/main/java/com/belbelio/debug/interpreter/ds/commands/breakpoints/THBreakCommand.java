/*
 * Temporary hardware breakpoint command: a TBreakCommand given the HARDWARE_EXECUTION_ADDRESS key
 * with forceCondType true, so it keeps the temporary marking.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class THBreakCommand extends TBreakCommand 
{
    public THBreakCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException
    {
        // This constructor passes EMPTY_LIST as the unsupported flags.
        super(pe, handle, BreakpointConditions.HARDWARE_EXECUTION_ADDRESS, true);
    }    
}
