package com.belbelio.debug.os.linux.symbolquery;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.image.ImageUnloadedEvent;

/**
 * Passes unloaded images to the symbol query state processor.
 */
public class SymbolQueryImageUnloadObserver implements IEventObserver<ImageUnloadedEvent> {

	private final SymbolQueryState queryState;

	/**
	 * Create an image unload observer
	 * 
	 * @param queryState the state
	 */
	public SymbolQueryImageUnloadObserver(SymbolQueryState queryState) {
		this.queryState = queryState;
	}

	@Override
	public void observeEvent(ImageUnloadedEvent event) {
		try {
			// Exceptions are dropped as in the load observer; the state currently ignores unloads,
			// so this only forwards the unloaded image.
			queryState.imageUnloaded(event.getUnloadedImageSymbol());
		} catch (DebugException e) {
			// do nothing
		}
	}
}
