package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * Sent when the memory cache has been flushed.
 */
public class MemoryCacheFlushedEvent extends AbstractEvent
{
	/**
	 * Carries only the connection; no execution context is attached to a cache flush.
	 */
	public MemoryCacheFlushedEvent(IConnection connection)
	{
		super(connection);
	}
}
