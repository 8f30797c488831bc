package com.belbelio.debug.os.linux.symbolquery;

import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.SymbolQueryEvent;

/**
 * Symbol query requests are a component of the Connection layer.
 * This observer will pick up symbol query events and pass them to the connection
 * level state processor.
 * <p>
 * This class exists to decouple the Connection level from the Runcontrol/OS level
 *
 */
public class SymbolQueryObserver implements IEventObserver<SymbolQueryEvent> {
	/**
	 * Symbol states persist for the lifetime of the connection and allow
	 * for a cache of resolved symbols
	 */
	private SymbolQueryState queryState;
	
	/**
	 * The observer requires a connection level symbol query state
	 * as an injected dependency for the observation method.
	 * 
	 * @param queryState the query state to delegate events to
	 */
	public SymbolQueryObserver(SymbolQueryState queryState) {
		this.queryState = queryState;
	}

	@Override
	public void observeEvent(SymbolQueryEvent event) {
		// Each event replaces the whole pending set rather than adding to it, so names from an
		// earlier query that are absent from this one stop being looked for.
		queryState.queryRequest(event.getSymbols());
	}
}
