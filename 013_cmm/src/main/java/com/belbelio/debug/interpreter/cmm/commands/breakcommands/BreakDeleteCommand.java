/*
 * Deletes the user breakpoint found at the address in the first parameter, within the current
 * execution context, then adds a message naming that address.
 */
package com.belbelio.debug.interpreter.cmm.commands.breakcommands;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;

public class BreakDeleteCommand extends AbstractBreakCommand
{
  @Override
  public ICommandResult executeImpl(IConnection context, CMMInternalState cState) throws CMMException
  {
    try {
      String addrString = getAddressParameter();

      IUserBreakpointControl bpControl = context.getUserBreakpointControl();
      IExecutionContext ec = cState.getInterpreter().getSharedState().getCurrentExecutionContext();
      IAddressSpace addressSpace = context.getExecutionState().getExecutionAddressSpace(ec);

      // The zero address is the default when no parameter is held or no symbol context exists, so
      // in those cases only a breakpoint at address zero can be found and deleted.
      IAddress address = context.getAddressFactory().getZeroAddress(addressSpace);
      if (addrString != null && context.getSymbolContext(ec) != null) {
        address = getAddress(addrString, context, ec);
      }

      // A missing breakpoint is raised as an error, not skipped silently, and the message shows
      // the resolved address text.
      IUserBreakpoint bp = getBreakpointByAddress(bpControl, address);
      if (bp == null) {
        throw new CMMException(Messages.NO_BREAK_POINT_AT_ADDRESS.format(address.toString()));
      }

      bpControl.deleteUserBreakpoint(bp, ec);

      addMessage(Messages.BREAKPOINT_DELETED.format(address.toString()));
    } catch (DebugException e) {
      // Debug failures are wrapped with the raw parameter text, which can differ from the resolved
      // address shown in the other messages.
      throw new CMMException(Messages.FAILED_BREAK_DELETE.format(getAddressParameter()), e);
    }

    return getCommandResult();
  }

}
