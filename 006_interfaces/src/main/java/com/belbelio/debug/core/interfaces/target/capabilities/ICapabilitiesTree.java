package com.belbelio.debug.core.interfaces.target.capabilities;

/**
 * Interface to a trees of backend capabilities.
 *
 */
public interface ICapabilitiesTree {

	/**
	 * Returns the capability node for a particular key.
	 *
	 * @param key the key that uniquely identifies a particular capability.
	 * @return the node of the capability.
	 * @throws CapabilityNotFoundException if the key didn't indicate a known capability.
	 */
	public <T> ICapabilityNode<T> getCapability(ICapabilityKey<T> key) throws CapabilityNotFoundException;

	/**
	 * Returns a root node of the capability tree.
	 *
	 * @return a root node, never {@code null}.
	 */
	public ICapabilityNode<?> getRoot();

	/**
	 * Convenience method for evaluating a boolean key. A key is considered
	 * a <tt>false</tt> value if it is leaf and contains the value {@code false}
	 * or if the key is not known.
	 *
	 * @param key the boolean key.
	 * @return the value of the key or {@code false} if the key doesn't
	 * correspond to a known capability.
	 */
	public boolean checkIf(ICapabilityKey<Boolean> key);

}
