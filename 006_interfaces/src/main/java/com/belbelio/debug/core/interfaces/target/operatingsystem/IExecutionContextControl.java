package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * Filters decide through returnContext which contexts they keep. Separate defaults exist for
 * threads, cores and processes.
 */
public interface IExecutionContextControl {
	public List<IExecutionContextFilter> getFilters();
	public IExecutionContextFilter getFilter(String key);
	public IExecutionContextFilter getDefaultThreadFilter();
	public IExecutionContextFilter getDefaultCoreFilter();
	public IExecutionContextFilter getDefaultProcessFilter();

	/**
	 * @param context	An execution context of the same type as the filter
	 * @return			<code>true</code>	if the execution context is no
	 * 								-longer available on the target
	 * 					<code>false</code>	if it still exists
	 * @throws DebugException
	 */
	boolean isExecutionContextTerminated(IExecutionContext context) throws DebugException;
}
