package com.belbelio.debug.core.interfaces.target.capabilities;

import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of capability nodes.
 * <p>
 * Branch nodes can have children added to them; leaf nodes
 * hold a value and have no children.
 */
public class CapabilityNode<T> implements ICapabilityNode<T> {

	private final ICapabilityKey<T> key;
	private final String name;
	private final String description;
	private final boolean isUserVisible;
	private final T value;

	private final boolean isLeaf;
	private final List<ICapabilityNode<?>> children;

	/**
	 * Only the key is null-checked here; name and description are stored as given.
	 */
	private CapabilityNode(@NonNull ICapabilityKey<T> key, @NonNull String name, String description, boolean isUserVisible, T value, boolean isLeaf) {
		if (key == null) {
			throw new NullPointerException("key can't be null");
		}

		this.key = key;
		this.name = name;
		this.description = description;
		this.isUserVisible = isUserVisible;
		this.value = value;
		this.isLeaf = isLeaf;
		// Branches get a growable list. Leaves share the immutable empty list, so addChild on a
		// leaf throws UnsupportedOperationException.
		if (!isLeaf) {
			this.children = new ArrayList<ICapabilityNode<?>>();
		} else {
			this.children = Collections.emptyList();
		}
	}

	/**
	 * A branch's value is always null; it exists only to group children.
	 */
	public static <R> CapabilityNode<R> createBranch(@NonNull ICapabilityKey<R> key, @NonNull String name,
			String description, boolean isUserVisible) {
		return new CapabilityNode<R>(key, name, description, isUserVisible, null, false);
	}

	public static <R> CapabilityNode<R> createLeaf(@NonNull ICapabilityKey<R> key, @NonNull String name, String description,
			boolean isUserVisible, R value) {
		return new CapabilityNode<R>(key, name, description, isUserVisible, value, true);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isUserVisible() {
		return isUserVisible;
	}

	/**
	 * Add a child to the current node.
	 *
	 * @param node the node to add.
	 */
	public <V> void addChild(@NonNull ICapabilityNode<V> node) {
		// Checked explicitly so a null never enters the list and later breaks the tree search,
		// which calls getKey() on every child.
		if (node == null) {
			throw new NullPointerException("node can't be null");
		}
		// No duplicate-key check: a second node with an existing key is kept, but CapabilitiesTree
		// finds only the first in depth-first order.
		children.add(node);
	}

	/**
	 * Add a child leaf node to the current node.
	 *
	 * @param key          the key for the node.
	 * @param name         the name of the node.
	 * @param description  the description of the node. This can be {@code null} to indicate that none exists.
	 * @param isUserVisible a flag that indicates whether or not that the node should be exposed to users.
	 * @param value        the value of the capability having this leaf node.
	 * @return the new node.
	 *
	 * @deprecated Use {@link #addLeaf(ICapabilityKey, IMessage, IMessage, boolean, Object)} instead.
	 */
	@Deprecated
	public <V> CapabilityNode<V> addLeaf(@NonNull ICapabilityKey<V> key, @NonNull String name, String description,
			boolean isUserVisible, V value) {
		CapabilityNode<V> node = createLeaf(key, name, description, isUserVisible, value);

		this.addChild(node);
		return node;
	}

	/**
	 * Add a child leaf node to the current node.
	 *
	 * @param key          the key for the node.
	 * @param name         the name of the node.
	 * @param description  the description of the node. This can be {@code null} to indicate that none exists.
	 * @param isUserVisible a flag that indicates whether or not that the node should be exposed to users.
	 * @param value        the value of the capability having this leaf node.
	 * @return the new node.
	 */
	public <V> CapabilityNode<V> addLeaf(@NonNull ICapabilityKey<V> key, @NonNull IMessage name, IMessage description,
			boolean isUserVisible, V value) {
		// Localised text is resolved once, when the node is built; later locale changes don't
		// update it. A null description stays null.
		CapabilityNode<V> node = createLeaf(key, name.getLocalisedValue(), description != null ? description.getLocalisedValue() : null, isUserVisible, value);

		this.addChild(node);
		return node;
	}

	/**
	 * Add a child branch node to the current node.
	 *
	 * @param key          the key for the node.
	 * @param name         the name of the node.
	 * @param description  the description of the node. This can be {@code null} to indicate that none exists.
	 * @param isUserVisible a flag that indicates whether or not that the node should be exposed to users.
	 * @return the new node.
	 *
	 * @deprecated Use {@link #addBranch(ICapabilityKey, IMessage, IMessage, boolean)} instead.
	 */
	@Deprecated
	public <V> CapabilityNode<V> addBranch(@NonNull ICapabilityKey<V> key, @NonNull String name, String description,
			boolean isUserVisible) {
		CapabilityNode<V> node = createBranch(key, name, description, isUserVisible);

		this.addChild(node);
		return node;
	}

	/**
	 * Add a child branch node to the current node.
	 *
	 * @param key          the key for the node.
	 * @param name         the name of the node.
	 * @param description  the description of the node. This can be {@code null} to indicate that none exists.
	 * @param isUserVisible a flag that indicates whether or not that the node should be exposed to users.
	 * @return the new node.
	 */
	public <V> CapabilityNode<V> addBranch(@NonNull ICapabilityKey<V> key, @NonNull IMessage name, IMessage description,
			boolean isUserVisible) {
		// Same resolution rule as addLeaf: the name is localised now, and a null description stays
		// null.
		CapabilityNode<V> node = createBranch(key, name.getLocalisedValue(), description != null ? description.getLocalisedValue() : null, isUserVisible);

		this.addChild(node);
		return node;
	}

	@Override
	public boolean isLeaf() {
		return this.isLeaf;
	}

	@Override
	public List<ICapabilityNode<?>> getChildren() {
		// A read-only view over the live list, so children added later through addChild still
		// appear in it.
		return Collections.unmodifiableList(children);
	}

	@Override
	public ICapabilityKey<T> getKey() {
		return key;
	}

	@Override
	public T getValue() {
		return value;
	}

}
