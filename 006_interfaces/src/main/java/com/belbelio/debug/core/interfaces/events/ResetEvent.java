/*
 * Adds nothing to AbstractExecutionContextEvent: the connection and the single execution context
 * are passed straight through, and only the class identifies the event.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

public class ResetEvent extends AbstractExecutionContextEvent
{
	public ResetEvent(@NonNull IConnection connection, @NonNull IExecutionContext execContext)
	{
		super(connection, execContext);
	}
}
