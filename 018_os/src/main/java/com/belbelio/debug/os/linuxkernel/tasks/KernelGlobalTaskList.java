/*
 * Task list that follows the "tasks" link member of each task_struct from the configured list
 * head, passing true for includeHead; all element decoding comes from KernelTaskList.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.linuxkernel.KernelListHeadExpressionSetting;
import com.belbelio.debug.os.linuxkernel.LinuxKernelOSAbstraction;

public class KernelGlobalTaskList extends KernelTaskList {

  private static final String TASK_STRUCT_TASKS = "tasks";

  public KernelGlobalTaskList (IConnection connection,
      IExecutionContext execContext, LinuxKernelOSAbstraction osAbstraction,
      KernelListHeadExpressionSetting listHeadSetting) throws DebugException {
    super(connection, execContext, osAbstraction, listHeadSetting, TASK_STRUCT_TASKS, true);
  }

}
