package com.belbelio.debug.core.interfaces.target.capabilities;

/**
 * Exception that indicates a capability could not be found on
 * a target.
 */
public class CapabilityNotFoundException extends Exception {

	/**
	 * Constructor.
	 *
	 * @param key the capability key that was sought.
	 */
	public CapabilityNotFoundException(ICapabilityKey<?> key) {
		// Builds the message from key.getId(), so a null key throws NullPointerException here.
		super("could not find capability " + key.getId());
	}
}
