/*
 * Holds one kernel task as a stop-mode thread: its pid as the identifier, the raw stack value and
 * the thread_group value read by KernelTaskList. Every instance marks itself as a stop-mode
 * context at construction. getStack turns the stack value into the address LinuxKernelRegister
 * uses to find the task's thread-info structure.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

public class KernelTask extends StopModeThread {

  /**
   * Kept as a plain number so it can be placed in whichever address space the caller passes to
   * getStack.
   */
  private final long stack;
  private final IExpressionValue threadGroup;

  public KernelTask (long pid, ExecutionContextKind kind, String name,
      long stack, IExpressionValue threadGroup) throws DebugException {
    super(pid, kind, name);
    this.stack = stack;
    this.threadGroup = threadGroup;
    getContextProperties().setProperty(IS_STOP_MODE_CONTEXT, true );
  }

  /**
   * Get the pointer to the page for this task
   * @param connection the debug connection
   */
  public IAddress getStack(IConnection connection, IAddressSpace addressSpace)
      throws FeatureNotSupportedException, DebugException {
    return connection
          .getAddressFactory().createAddress(addressSpace, (stack & ~0L));
  }

  protected long getPid () {
    return getIdentifier();
  }

  protected IExpressionValue getThreadGroup () {
    return threadGroup;
  }

  /**
   * Prints only the pid, so a task with pid 42 shows as "42".
   */
  public String toString(){
    return String.valueOf(getIdentifier());
  }

}
