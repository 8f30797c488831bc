/*
 * Starts with exactly one execution context, which MultipleExecutionContextEvent wraps in a
 * singleton set; more contexts can be supplied later through setExecutionContexts, and no fields
 * are added here.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Sent when memory was written.
 */
@DefaultAnnotation(NonNull.class)
public class MemoryWriteEvent extends MultipleExecutionContextEvent
{
	public MemoryWriteEvent(IConnection connection, IExecutionContext execContext)
	{
		super(connection, execContext);
	}
}
