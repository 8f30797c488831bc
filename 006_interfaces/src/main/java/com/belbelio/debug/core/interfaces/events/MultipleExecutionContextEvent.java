/*
 * Base for events that concern a set of execution contexts rather than one. Construction fixes a
 * single context, setExecutionContexts may swap in a whole set, and the getter hands out a
 * read-only view of whichever set is current.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collections;
import java.util.Set;

public abstract class MultipleExecutionContextEvent extends AbstractEvent
{
	private Set<IExecutionContext> execContexts;

	public MultipleExecutionContextEvent(@NonNull IConnection connection, @NonNull IExecutionContext execContext)
	{
		super(connection);
		execContexts = Collections.singleton(execContext);
	}

	/**
	 * Gets the event's execution contexts.
	 *
	 * @return the event's execution contexts.
	 */
	public Set<IExecutionContext> getExecutionContexts()
	{
		return Collections.unmodifiableSet(execContexts);
	}

	/**
	 * Stores the caller's set itself, so later changes to that set show through
	 * getExecutionContexts and toString.
	 */
	public void setExecutionContexts(@NonNull Set<IExecutionContext> execContext)
	{
		this.execContexts = execContext;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " " + execContexts;
	}
}
