/*
 * Builds the task control for the Linux kernel OS by creating three filters in the constructor:
 * user processes, kernel threads and cores. Each filter is registered with the base control and
 * then returned by the matching default getter. The getters therefore always return the same
 * instances that were registered.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.engine.execution.AbstractExecutionContextControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;

public class LinuxKernelTaskControl extends AbstractExecutionContextControl
{
	private final ProcessExecutionContextFilter processFilter;
	private final KThreadExecutionContextFilter kthreadFilter;
	private final LinuxKernelCoreFilter coreFilter;

	/**
	 * Constructor that adds the default Linux Kernel OS filters.
	 * @param connection - The Debug Connection this class is associated with
	 */
	public LinuxKernelTaskControl(IConnection connection)
	{
		super(connection);

		this.processFilter = new ProcessExecutionContextFilter();
		addFilter(this.processFilter);

		this.kthreadFilter = new KThreadExecutionContextFilter();
		addFilter(this.kthreadFilter);

		this.coreFilter = new LinuxKernelCoreFilter();
		addFilter(this.coreFilter);
	}

	@Override
	public IExecutionContextFilter getDefaultProcessFilter()
	{
		return this.processFilter;
	}

	@Override
	public IExecutionContextFilter getDefaultThreadFilter()
	{
		return this.kthreadFilter;
	}

	@Override
	public IExecutionContextFilter getDefaultCoreFilter()
	{
		return this.coreFilter;
	}

}
