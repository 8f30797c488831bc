/*
 * Adds no state or behaviour to its base; its class alone is what event filters, observers and
 * handlers are registered against in IEventManager.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Sent after an instruction was processed.
 */
public class InstructionOperationEvent extends AbstractExecutionContextEvent
{
	public InstructionOperationEvent(IConnection connection, IExecutionContext execContext)
	{
		super(connection, execContext);
	}
}
