package com.belbelio.debug.core.interfaces.target.capabilities;

/**
 * Key of a capability. Keys are equal when their identifiers are equal.
 *
 * @param <T> for the capability concerned.
 */
public class CapabilityKey<T> implements ICapabilityKey<T> {

	private final String id;

	/**
	 * @param id the fully-qualified name of the capability, never {@code null}
	 */
	public CapabilityKey(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ICapabilityKey<?> && id.equals(((ICapabilityKey<?>) obj).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
