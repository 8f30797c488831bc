package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A task to run while the target is stopped.
 */
public interface ITask
{

 /**
  * Runs through IRunControl.stopAndExecute, which stops the given context before the task is
  * executed.
  */
 public void execute() throws DebugException;
}
