package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.util.Tuple;

import java.util.List;

public abstract class AbstractBreakEnableDisableCommand extends AbstractNumberBreakCommand
{
    /**
     * Construct an instance of enable/disable command, with the parsed
     * command being passed into it from the factory.
     * @param parsedCommand parsed command from the command line.
     * @param handle handle which will interface the command to the factory.
     */
    public AbstractBreakEnableDisableCommand(ParsedCommand parsedCommand, ICommandHandle handle)
    {
        super(parsedCommand, handle);
    }

    @Override
    @SuppressWarnings("synthetic-access")
    protected void bpAction(IConnection conn, IExecutionContext execContext, DSInternalState state, Tuple<BreakNumber, IUserBreakpoint> bpInfo) throws DSException
    {
        try
        {
            BreakNumber breakNum = bpInfo.ta;
            // An underlyingBpNum of -1 or 0 targets the whole user breakpoint. Any other value is
            // a 1-based position in the sorted underlying address breakpoints, so 2 selects the
            // second.
            if (breakNum.underlyingBpNum != -1 && breakNum.underlyingBpNum != 0)
            {
                List<IUserAddressBreakpoint> bps = getSortedUnderlyingBreakpoints(bpInfo.tb);
                // Subtract one to turn the 1-based number into a list index.
                enableDisableCommand(conn, execContext, bps.get(breakNum.underlyingBpNum-1), breakNum);
            }
            else
            {
                enableDisableCommand(conn, execContext, bpInfo.tb, breakNum);
            }
        }
        catch (DSException ge)
        {
            // Passed through as is, so it is not wrapped into the generic failure message below.
            throw ge;
        }
        catch (DebugException de)
        {
            // Other failures are reported against the user-visible breakpoint number (userBpNum),
            // not the underlying one.
            throw new DSException(getFailureMessage().format(bpInfo.ta.userBpNum), de);
        }
    }

    /**
     * Enable or disable an underlying breakpoint
     * @param conn the conection for the session.
     * @param execContext execution context
     * @param address the address breakpoint to affect.
     * @param breakNum the breakpoint ID information for this operation.
     * @throws DebugException
     */
    protected abstract void enableDisableCommand(IConnection conn, IExecutionContext execContext,
                                                 IUserAddressBreakpoint address, BreakNumber breakNum) throws DebugException;

    /**
     * Enable or disable a user breakpoint
     * @param conn the connection for the session.
     * @param execContext execution context
     * @param bpInfo the breakpoint to affect.
     * @param breakNum the breakpoint ID information for this operation.
     * @throws DebugException
     */
    protected abstract void enableDisableCommand(IConnection conn, IExecutionContext execContext,
                                                 IUserBreakpoint bpInfo, BreakNumber breakNum) throws DebugException;

    /**
     * Return a format message to indicate a failure of the command.
     * @return the error message.
     */
    protected abstract Messages getFailureMessage();
}
