/*
 * Logs TARGET_RESET at info level for every reset event; it changes no state and does not read the
 * event's contents.
 */
package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

public class ResetEventObserver implements IEventObserver<ResetEvent> 
{
    private static final Log log = LogFactory.getLog(ResetEventObserver.class);
    
	@Override
	public void observeEvent(ResetEvent event) 
	{
		log.info(Messages.TARGET_RESET);
	}

}
