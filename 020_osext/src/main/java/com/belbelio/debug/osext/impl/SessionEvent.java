/*
 * Base event that records which debug session produced it. Subclasses add the actual payload.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.ISessionEvent;

class SessionEvent implements ISessionEvent
{
	private final IDebugSession session;
	
	SessionEvent(final IDebugSession session)
	{
		this.session = session;
	}

	@Override
	public IDebugSession getSession()
	{
		return session;
	}
}
