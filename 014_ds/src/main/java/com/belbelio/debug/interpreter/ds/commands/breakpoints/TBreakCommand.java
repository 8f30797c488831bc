/*
 * Temporary breakpoint command. It reuses BreakCommand's parsing and creation and only overrides
 * setProperties to mark the new breakpoint as temporary. The four constructors pass straight
 * through to matching BreakCommand constructors. The two-argument form gives "vmid" as the only
 * unsupported flag, while the key and forceCondType form gives EMPTY_LIST.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.Arrays;
import java.util.List;

public class TBreakCommand extends BreakCommand 
{   
    public TBreakCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException
    {
        // "vmid" is passed as the single entry in the unsupported-flag list.
        super(pe, handle, Arrays.asList(new String[] { "vmid" }));
    }
    
    public TBreakCommand(ParsedCommand pe, ICommandHandle handle, PropertyKey<IAddress> key, boolean forceCondType) throws DebugException
    {
        // Passes EMPTY_LIST, so no flag is listed as unsupported, unlike the two-argument
        // constructor.
        super(pe, handle, key, forceCondType, EMPTY_LIST);
    }
    
    public TBreakCommand(ParsedCommand pe, ICommandHandle handle, List<String> unsupportedFlags) throws DebugException
    {
        super(pe, handle, unsupportedFlags);
    }
    
    public TBreakCommand(ParsedCommand pe, ICommandHandle handle, PropertyKey<IAddress> key, boolean forceCondType,
                         List<String> unsupportedFlags) throws DebugException
    {
        super(pe, handle, key, forceCondType, unsupportedFlags);
    }
    
    /**
     * Replaces BreakCommand's setProperties without calling super, so anything the parent would
     * set there is not set for temporary breakpoints.
     */
    @Override
    protected void setProperties(IConnection context, IExecutionContext state_context, IUserBreakpoint bp)
            throws DebugException
    {
        // Set this as a temporary breakpoint.
        bp.setTemporary(context, state_context);
    }    
}
