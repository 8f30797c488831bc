/*
 * Carries no data of its own; the connection and execution context go to
 * AbstractExecutionContextEvent, and observers tell this event apart from others by its class.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

public class TargetDeviceDisconnectedEvent extends AbstractExecutionContextEvent
{
	public TargetDeviceDisconnectedEvent(@NonNull IConnection connection, @NonNull IExecutionContext execContext)
	{
		super(connection, execContext);
	}
}
