package com.belbelio.debug.core.interfaces.target.capabilities;

/**
 * Interface to keys that represent capabilities.
 *
 * @param <T> for the capability concerned.
 */
public interface ICapabilityKey<T> {

	/**
	 * Returns a fully-qualified name representing the key.
	 *
	 * @return an identifier, never {@code null}.
	 */
	String getId();
}
