/*
 * Event for one execution context that carries the symbol of an unloaded image. The constructor
 * builds the base event first, then rejects a null symbol with a NullPointerException. The getter
 * and toString only expose the stored symbol.
 */
package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.AbstractExecutionContextEvent;
import com.belbelio.debug.core.interfaces.symbols.IUnloadedSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class ImageUnloadedEvent extends AbstractExecutionContextEvent {
	private IUnloadedSymbol unloadedImageSymbol;
	
	public ImageUnloadedEvent(IConnection connection, IExecutionContext execContext, IUnloadedSymbol symbol) throws DebugException {
		super(connection, execContext);
		unloadedImageSymbol = null;
		
		// Java requires the super call to come first, so this check can only run after the base
		// event has been built.
		if (symbol == null) {
			throw new NullPointerException("Image symbol must not be null");
		}
		
		unloadedImageSymbol = symbol;
	}

	public IUnloadedSymbol getUnloadedImageSymbol() {
		return unloadedImageSymbol;
	}
	
	@Override
	public String toString() {
		// Prints "ImageUnloadEvent: " followed by the symbol's own toString.
		return new StringBuilder().append("ImageUnloadEvent: ").append(unloadedImageSymbol).toString();
	}
}
