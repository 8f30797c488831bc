/*
 * Listens for core image-unloaded events and reports each one to an ISymbolsListener as a
 * SymbolsUnloadedEvent. Unlike the loaded observer, it applies no filter flag. The image file is
 * built from the unloaded symbol's name. The base address comes from the symbol's properties, or
 * from the zero address of the context's execution address space. A DebugException drops the
 * notification silently. Equality and hash depend only on the listener.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ISingleEventObserver;
import com.belbelio.debug.core.interfaces.image.ImageUnloadedEvent;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.symbols.UnloadedImageSymbol;
import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.ISymbolsListener;

import java.io.File;

class ImageUnloadedObserver implements ISingleEventObserver<ImageUnloadedEvent>
{
	private final IDebugSession session;
	private final ISymbolsListener listener;

	ImageUnloadedObserver(IDebugSession session, ISymbolsListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("listener can't be null");
		}

		this.session = session;
		this.listener = listener;
	}

	public Class<ImageUnloadedEvent> getEventClass()
	{
		return ImageUnloadedEvent.class;
	}

	private static IAddress getBaseAddress(ImageUnloadedEvent event) throws DebugException
	{
		final IProperties props = event.getUnloadedImageSymbol().getProperties();
		IAddress baseAddress;
		
		if(props.contains(UnloadedImageSymbol.BASE_ADDRESS))
		{
			baseAddress = props.getProperty(UnloadedImageSymbol.BASE_ADDRESS);
		}
		else
		{
			// Fallback used when the unloaded symbol carries no BASE_ADDRESS property.
			baseAddress = event.getConnection().getExecutionState().getExecutionAddressSpace(event.getExecutionContext()).getZeroAddress();
		}
		
		return baseAddress;
	}

	@Override
	public void observeEvent(ImageUnloadedEvent event)
	{
		try
		{
			// The symbol's name is used directly as the file path. No lookup or check is done to
			// see whether the file exists.
			final File imageFile = new File(event.getUnloadedImageSymbol().getName());
			final IAddress baseAddress = getBaseAddress(event);

			listener.symbolsUnloaded(new SymbolsUnloadedEvent(session, imageFile, new Address(baseAddress)));
		}
		catch(DebugException e)
		{
		}
	}

	/**
	 * Depends only on the listener, matching equals, so two observers that share a listener are
	 * interchangeable in hashed collections.
	 */
	@Override
	public int hashCode()
	{
		return listener.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean equals = false;

		if (obj instanceof ImageUnloadedObserver)
		{
			final ImageUnloadedObserver observer = (ImageUnloadedObserver) obj;

			equals = observer.listener.equals(this.listener);
		}

		return equals;
	}
}
