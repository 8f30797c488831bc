package com.belbelio.debug.os.linux.symbolquery;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.image.ImageLoadedEvent;

/**
 * Any image is passed to the symbol query state processor so lazy resolution
 * can be attempted for any symbols it contains
 */
public class SymbolQueryImageLoadObserver implements IEventObserver<ImageLoadedEvent> {

	private final SymbolQueryState queryState;

	/**
	 * Create an image load observer
	 * 
	 * @param queryState the state
	 */
	public SymbolQueryImageLoadObserver(SymbolQueryState queryState) {
		this.queryState = queryState;
	}

	@Override
	public void observeEvent(ImageLoadedEvent event) {
		try {
			// Any DebugException from the lookup is dropped here, so a failure while scanning one
			// image is never passed back to whoever raised the event.
			queryState.imageLoaded(event.getImageSymbol());
		} catch (DebugException e) {
			// do nothing
		}
	}
}
