/*
 * Filters execution contexts down to those whose kind is CORE, taking its localized name and
 * description from Messages each time they are asked for.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;
import com.belbelio.debug.os.linuxkernel.Messages;

/**
 * Filter that shows only cores
 */
public class LinuxKernelCoreFilter implements
IExecutionContextFilter {

  @Override
  public String getDescription() {
    return Messages.THREAD_FILTER_CORES_DESCRIPTION.format().getLocalisedValue();
  }

  @Override
  public String getName() {
    return Messages.THREAD_FILTER_CORES_NAME.format().getLocalisedValue();
  }

  @Override
  public boolean returnContext(IExecutionContext execContext) {
    // The kind is compared by identity, so only the CORE constant passes and any other kind,
    // including null, returns false.
    if (execContext.getKind() == ExecutionContextKind.CORE) {
      return true;
    }
    return false;
  }

}
