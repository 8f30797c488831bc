/*
 * Task list that follows the "thread_group" link member, passing false for includeHead, and can
 * start from any task value instead of a fixed head.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.linuxkernel.KernelListHeadExpressionSetting;
import com.belbelio.debug.os.linuxkernel.LinuxKernelOSAbstraction;
import com.belbelio.debug.os.stopmode.DebuggerIterator;

public class KernelThreadGroupTaskList extends KernelTaskList {

  private static final String TASK_STRUCT_THREAD_GROUP = "thread_group";

  public KernelThreadGroupTaskList (IConnection connection,
      IExecutionContext execContext, LinuxKernelOSAbstraction osAbstraction,
      KernelListHeadExpressionSetting listHeadSetting) throws DebugException {
    super(connection, execContext, osAbstraction, listHeadSetting, TASK_STRUCT_THREAD_GROUP, false);
  }

  public DebuggerIterator< KernelTask > iterator (IExpressionValue task) throws DebugException {
    // Overwrites the shared head field, so the given task stays the head for later plain
    // iterator() calls as well.
    head = task;
    return iterator();

  }

}
