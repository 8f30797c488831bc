/*
 * Halts the program: when the connection offers run control, the interpreter's current execution
 * context is stopped, and a stop failure is rethrown as a CMMException carrying the cause.
 */
package com.belbelio.debug.interpreter.cmm.commands.breakcommands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommand;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;

public class BreakCommand extends AbstractCMMCommand
{
  @Override
  protected void doInitialize() throws IllegalArgumentException
  {
  }

  @Override
  public ICommandResult executeImpl(IConnection context, CMMInternalState cState) throws CMMException
  {
    try {
      // Without run control the command does nothing and still returns the normal result, so no
      // error is raised on such connections.
      if (context.getRunControl() != null) {
        IExecutionContext ec = cState.getInterpreter().getSharedState().getCurrentExecutionContext();
        context.getRunControl().stop(ec);
      }
    } catch (DebugException e) {
      throw new CMMException(Messages.FAILED_TO_STOP, e);
    }

    return getCommandResult();
  }
}
