package com.belbelio.debug.core.interfaces.events;

/**
 * Priority value supplied when a filter is added with IEventManager.addEventFilter.
 */
public interface IFilterPriority
{
	/**
	 * Gets the filter priority.
	 *
	 * @return the filter priority.
	 */
	int getPriority();
}
