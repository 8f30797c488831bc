/*
 * Holds one capability tree under a fixed branch root and finds nodes by a depth-first search for
 * the first key equal to the one asked for. getCapability turns a miss into
 * CapabilityNotFoundException, and checkIf turns it into false.
 */
package com.belbelio.debug.core.interfaces.target.capabilities;

import java.util.Iterator;

/**
 * Default implementation of {@link ICapabilitiesTree}.
 */
public class CapabilitiesTree implements ICapabilitiesTree {

	private final CapabilityNode<?> root = CapabilityNode.createBranch(new CapabilityKey<Object>("CAPABILITIES.ROOT"), "root",
			(String) null, false);

	/**
	 * Visits in pre-order, children in list order, and stops at the first match, so with duplicate
	 * keys the earliest one found wins.
	 */
	private <T> ICapabilityNode<T> recurse(ICapabilityNode<?> from, ICapabilityKey<T> key) {
		ICapabilityNode<T> result = null;
		if (from.getKey().equals(key)) {
			result = (ICapabilityNode<T>) from;
		} else if (!from.isLeaf()) {
			for (ICapabilityNode<?> child : from.getChildren()) {
				ICapabilityNode<T> value = recurse(child, key);
				if (value != null) {
					result = value;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public ICapabilityNode<?> getRoot() {
		return root;
	}

	public CapabilityNode<?> getModifiableRoot() {
		return root;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> ICapabilityNode<T> getCapability(ICapabilityKey<T> key) throws CapabilityNotFoundException {
		ICapabilityNode<T> node = recurse(root, key);
		if (node == null) {
			throw new CapabilityNotFoundException(key);
		}
		return node;
	}

	@Override
	public boolean checkIf(ICapabilityKey<Boolean> key) {
		ICapabilityNode<Boolean> node = recurse(root, key);
		// Only leaves are tested for a false value, so a matching branch node counts as true.
		if (node == null || node.isLeaf() && !node.getValue()) {
			return false;
		}
		return true;
	}

}
