/*
 * Filters execution contexts down to those whose kind is KERNEL_THREAD, reading a localized name
 * and description from Messages on each call.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;
import com.belbelio.debug.os.linuxkernel.Messages;

/**
 * Filter for Thread classes that shows only kernel threads
 */
public class KThreadExecutionContextFilter implements
IExecutionContextFilter {

  @Override
  public String getDescription() {
    return Messages.THREAD_FILTER_THREADS_DESCRIPTION.format().getLocalisedValue();
  }

  @Override
  public String getName() {
    return Messages.THREAD_FILTER_THREADS_NAME.format().getLocalisedValue();
  }

  @Override
  public boolean returnContext(IExecutionContext execContext) {
    // KernelTaskList gives this kind only to thread-group leaders whose flags have the
    // kernel-thread bit set. A non-leader thread of such a group maps to USER_THREAD and is
    // dropped here.
    if (execContext.getKind() == ExecutionContextKind.KERNEL_THREAD) {
      return true;
    }
    return false;
  }

}
