/*
 * Acts as an observer that lets a subclass rewrite or drop each incoming event through
 * forwardEvent, then passes any surviving event to its own observers through m_eventNotifier.
 * Registration with the upstream event sources is lazy and shared. It starts when the first
 * downstream observer is added or when the subclass calls startListeningToEvents. It ends only
 * when the subclass has stopped listening and no downstream observers remain.
 */
package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.rddi.RDDI_Event;

public abstract class AbstractRDDIEventForwarder implements IDebugObserver {
	protected final RDDIEventNotifier m_eventNotifier = new RDDIEventNotifier();

	/**
	 * True while registered with the event sources; register and unregister use it so that
	 * registerWithEventSources and unregisterFromEventSources are not called twice in a row.
	 */
	private boolean m_registered = false;
	/**
	 * Keeps the registration alive even with no downstream observers, while the subclass wants
	 * events for itself.
	 */
	private boolean m_listeningMyself = false;


	public void addDebugEventObserver(IDebugObserver observer) throws DTSLException {
		// Registers before adding, so if registration throws, the observer is never added.
		register();
		m_eventNotifier.addEventObserver(observer);
	}

	public void removeDebugEventObserver(IDebugObserver observer) throws DTSLException {
		m_eventNotifier.removeEventObserver(observer);
		if (!m_eventNotifier.hasEventObservers())
			unregister();
	}

	protected void startListeningToEvents() throws DTSLException {
		m_listeningMyself = true;
		register();
	}

	protected void stopListeningToEvents() throws DTSLException {
		m_listeningMyself = false;
		unregister();
	}

	private void register() throws DTSLException  {
		if (!m_registered) {
			// Set before the call and cleared in the finally block if the call throws, so a failed
			// registration leaves the flag false and a later call retries.
			m_registered = true;
			boolean done = false;
			try {
				registerWithEventSources();
				done = true;
			} finally {
				if (!done)
					m_registered = false;
			}
		}
	}

	private void unregister() throws DTSLException  {
		// Unregisters only when nothing still needs events: neither the subclass nor any
		// downstream observer.
		if (m_registered && !m_listeningMyself && !m_eventNotifier.hasEventObservers()) {
			unregisterFromEventSources();
			m_registered = false;
		}
	}

	protected abstract void registerWithEventSources() throws DTSLException;

	protected abstract void unregisterFromEventSources() throws DTSLException;

	@Override
	public void processEvent(RDDI_Event event) {
		// A null result from forwardEvent drops the event, and no observer is notified.
		event = forwardEvent(event);
		if (event != null)
			postEvent(event);
	}

	protected void postEvent(RDDI_Event event) {
		m_eventNotifier.notifyEvent(event);
	}
	
	/**
	 * Return the event to be forwarded, or null not to forward it
	 * @param event The real event received.
	 * @return the real event, new event, or null.
	 */
	public abstract RDDI_Event forwardEvent(RDDI_Event event);
}
