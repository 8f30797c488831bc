/*
 * Accepts contexts whose kind is a user process or a user thread and rejects every other kind; its
 * name and description come from localised messages.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;
import com.belbelio.debug.os.linuxkernel.Messages;

/**
 * An IExecutionContextFilter implementation that displays objects whose
 * IExecutionContext.getKind() returns ExecutionContextKind.USER_PROCESS or
 * ExecutionContextKind.USER_THREAD.
 */
public class ProcessExecutionContextFilter implements IExecutionContextFilter
{

	@Override
	public String getDescription()
	{
		return Messages.THREAD_FILTER_PROCESSES_DESCRIPTION.format().getLocalisedValue();
	}

	@Override
	public String getName()
	{
		return Messages.THREAD_FILTER_PROCESSES_NAME.format().getLocalisedValue();
	}

	@Override
	public boolean returnContext(IExecutionContext execContext)
	{
		// Any other kind, including kernel threads, returns false.
		if (execContext.getKind() == ExecutionContextKind.USER_PROCESS || execContext.getKind() == ExecutionContextKind.USER_THREAD)
		{
			return true;
		}
		return false;
	}

}
