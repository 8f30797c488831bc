/*
 * Listens for core image-loaded events and passes only those flagged for symbol loading to an
 * ISymbolsListener as a SymbolsLoadedEvent. That event carries the image file and a base address.
 * The address comes from the event's properties, or from the zero address of the context's
 * execution address space when the property is absent. A DebugException in either step drops the
 * event without notifying anyone. Equality and hash depend only on the listener, so a new observer
 * that wraps the same listener matches one already registered.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ISingleEventObserver;
import com.belbelio.debug.core.interfaces.image.ImageLoadedEvent;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.ISymbolsListener;

class ImageLoadedObserver implements ISingleEventObserver<ImageLoadedEvent>
{
	private final IDebugSession session;
	private final ISymbolsListener listener;

	ImageLoadedObserver(IDebugSession session, ISymbolsListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("listener can't be null");
		}

		this.session = session;
		this.listener = listener;
	}

	public Class<ImageLoadedEvent> getEventClass()
	{
		return ImageLoadedEvent.class;
	}

	/**
	 * Returns true only when LOAD_SYMBOLS is present and set to true. A DebugException while
	 * reading the property counts as false.
	 */
	private static boolean isLoadSymbolsEvent(ImageLoadedEvent event)
	{
		final ImageProperties props = event.getImageProperties();
		boolean isLoadSymbolsEvent = false;

		try
		{
			isLoadSymbolsEvent = (props.contains(ImageProperties.LOAD_SYMBOLS) && props.getProperty(ImageProperties.LOAD_SYMBOLS));
		}
		catch(DebugException e)
		{
		}

		return isLoadSymbolsEvent;
	}

	private static IAddress getBaseAddress(ImageLoadedEvent event) throws DebugException
	{
		final ImageProperties props = event.getImageProperties();
		IAddress baseAddress;
		
		if(props.contains(ImageProperties.BASE_ADDRESS))
		{
			baseAddress = props.getProperty(ImageProperties.BASE_ADDRESS);
		}
		else
		{
			// Without a BASE_ADDRESS property, the image is treated as loaded at zero in the
			// address space of the event's execution context.
			baseAddress = event.getConnection().getExecutionState().getExecutionAddressSpace(event.getExecutionContext()).getZeroAddress();
		}
		
		return baseAddress;
	}

	@Override
	public void observeEvent(ImageLoadedEvent event)
	{
		if(isLoadSymbolsEvent(event))
		{
			try
			{
				final IAddress offset = getBaseAddress(event);
				
				// Address converts the core address into the public osext address type that the
				// listener receives.
				listener.symbolsLoaded(new SymbolsLoadedEvent(session, event.getImageFile(), new Address(offset)));
			}
			catch (DebugException e)
			{
			}			
		}
	}

	/**
	 * The session is left out on purpose, so that equals and hashCode stay consistent with each
	 * other.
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

		if (obj instanceof ImageLoadedObserver)
		{
			final ImageLoadedObserver observer = (ImageLoadedObserver) obj;

			equals = observer.listener.equals(this.listener);
		}

		return equals;
	}
}
