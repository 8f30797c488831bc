package com.belbelio.debug.core.interfaces.target.capabilities;

import java.util.List;

/**
 * Interface to nodes representing blocks of capabilities.
 */
public interface ICapabilityNode<T> {

	/**
	 * Returns the associated capability key.
	 *
	 * @return a NON-NULL key.
	 */
	ICapabilityKey<T> getKey();

	/**
	 * Returns the name of the node.
	 *
	 * @return a node name, never {@code null}.
	 */
	String getName();

	/**
	 * Returns optional extra information about the node.
	 *
	 * @return an extra details, or {@code null} if nothing given.
	 */
	String getDescription();

	/**
	 * Node may be one that should not be exposed to
	 * users.
	 *
	 * @return {@code true} if the node should be visible
	 * to users, {@code false} otherwise.
	 */
	boolean isUserVisible();

	/**
	 * Nodes can be leafs that contain data, or branches that contain
	 * leafs.
	 *
	 * @return the value.
	 */
	T getValue();

	/**
	 * Flag that indicates if the node is a leaf or not.
	 *
	 * @return {@code true} if the node is a leaf, {@code false} otherwise.
	 */
	boolean isLeaf();

	/**
	 * Returns the child nodes.
	 *
	 * @return an unmodifiable list of child nodes.
	 */
	List<ICapabilityNode<?>> getChildren();
}
