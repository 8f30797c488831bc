package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Events tied to one execution context; MultipleExecutionContextEvent holds a set of contexts
 * instead.
 */
public interface IExecutionContextEvent extends IEvent
{
	/**
	 * Gets the event's execution context.
	 *
	 * @return the event's execution context.
	 */
	public IExecutionContext getExecutionContext();
}
