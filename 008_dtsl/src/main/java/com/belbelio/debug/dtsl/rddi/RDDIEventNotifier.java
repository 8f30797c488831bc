/*
 * Keeps a list of observers and hands each event to every one of them in the order they were
 * added. The list allows duplicates, so an observer added twice gets each event twice, and each
 * remove takes out one occurrence.
 */
package com.belbelio.debug.dtsl.rddi;

import com.belbelio.rddi.RDDI_Event;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RDDI callback handler implementation for debug connections  
 */
public class RDDIEventNotifier
{

	/**
	 * A copy-on-write list means notifyEvent iterates over a snapshot, so observers added or
	 * removed during delivery do not disturb the current loop.
	 */
	private final Collection<IDebugObserver> m_Observers = new CopyOnWriteArrayList<IDebugObserver>();
	
	public void addEventObserver(IDebugObserver observer)
	{
		m_Observers.add(observer);
	}

	public void removeEventObserver(IDebugObserver observer)
	{
		m_Observers.remove(observer);
	}
	
	public boolean hasEventObservers() {
		return !m_Observers.isEmpty();
	}

	public void notifyEvent(final RDDI_Event event)
	{
		for (final IDebugObserver o : m_Observers)
		{
			o.processEvent(event);
		}
	}

}
