package com.belbelio.debug.dtsl;

/**
 * Observers receive ITraceSyncEvent. Test with instanceof before casting to this type, because an
 * event may implement only the base interface, and the cast would then throw ClassCastException.
 */
public interface ITraceSyncDetailedEvent extends ITraceSyncEvent 
{

	/**
	 * This is the name of the device that this event was for, used by the UI logic to auto-select the correct trace window.
	 * If the client does not depend on this value then don't worry about it.
	 */
	String deviceName();
	
	/**
	 * This feature is designed to allow a fuzzy match on the position of the trace, which should always be known. This is useful
	 * for features such as setting auto-update of a source window based on the event timestamp. It is not possible for your 
	 * implementation to deliver 10ns accuracy through the delivery of events, due to the nature of handling events over a system 
	 * of unknown capabilities (eg. percentage load on network can make the delivery delay variable), however the received trace
	 * buffer index would provide a reasonable lookup.
	 */
	long bufferPositionHint();
	
}
