package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

/**
 * This {@link IEvent} emanates from a event dispatcher notifying
 * the user that the state of the object has changed.
 */
public class OSSupportStateChangedEvent extends AbstractEvent{
	public static enum OSSupportState {
		/**
		 * Labels come from Messages once, when the enum class initialises, and are kept in a final
		 * field, so a later locale change does not alter them.
		 */
		DISABLED(Messages.DISABLED.getLocalisedValue()),
		WAITING_FOR_SYMBOLS(Messages.WAITING_FOR_SYMBOLS.getLocalisedValue()),
		WAITING_FOR_STOP(Messages.WAITING_FOR_STOP.getLocalisedValue()),
		WAITING_FOR_OS(Messages.WAITING_FOR_OS.getLocalisedValue()),
		ENABLED(Messages.ENABLED.getLocalisedValue());

		final private String toString;

		OSSupportState(String toString){
			this.toString = toString;
		}

		/**
		 * Returns the localised label, so it is unfit for persisting or comparing states; use
		 * name() or the constant itself.
		 */
		@Override
		public String toString() {
			return toString;
		}
	};

	private final String name;
	private final OSSupportState state;

	public OSSupportStateChangedEvent(IConnection connection, String name, OSSupportState state) {
	    super(connection);
		this.name = name;
		this.state = state;
	}

	/**
	 * @return The name of the {@link IOperatingSystemAbstraction} that generated this event e.g. Linux 2.6.38
	 */
	public String getOSName(){
		return name;
	}

	/**
	 * @return The state of the operating system abstraction
	 */
	public OSSupportState getOSSupportState(){
	    return state;
	}
}
