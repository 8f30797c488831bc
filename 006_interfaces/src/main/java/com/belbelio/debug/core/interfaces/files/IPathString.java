package com.belbelio.debug.core.interfaces.files;

import java.util.List;

/**
 * String representing a path.
 * 
 */
public interface IPathString extends CharSequence, Comparable<IPathString> {

	/**
	 * @return <code>true</code> if the <code>suffix</code> matches the
	 *         corresponding components at the end of this {@link IPathString}
	 *         object. Otherwise <code>false</code>.
	 */
	boolean endsWith(IPathString suffix, boolean caseSensitive);

	/**
	 * @return <code>true</code> if <code>other</code> corresponds to a
	 *         sequence of the first components of this {@link IPathString}
	 *         object. Note that a component like <code>/\d+/</code> matches
	 *         <code>1</code> but not <code>/\d+/a</code>: components must
	 *         match exactly.
	 */
	boolean startsWithDirectory(IPathString prefix, boolean caseSensitive);

	/**
	 * @return components of this {@link IPathString} object.
	 */
	List<String> getComponents();

	/**
	 * @return <code>true</code> if <code>other</code> corresponds to a
	 *         sequence of components which starts anywhere within this
	 *         {@link IPathString} object. Note that a component like
	 *         <code>/\d+/</code> matches <code>1</code> but not
	 *         <code>/\d+/a</code>: components must match exactly.
	 */
	boolean contains(IPathString other, boolean caseSensitive);

	/**
	 * @return the path in the format returned by the core.
	 */
	@Override
	String toString();

	/**
	 * @return the number of components in this {@link IPathString} object. The
	 *         number of components returned is always equal to the length of the array
	 *         return by {@link #getComponents()}.
	 */
	int getComponentCount();

	/**
	 * @return the {@link IPathString} of the sub set of components from
	 *         <code>start</code> to <code>end</code> of the components of this
	 *         {@link IPathString} object, as per {@link #getComponents()}.
	 * @param start
	 *            index of the first component to be included in sub path string.
	 * @param end
	 *            <code>-1</code> indicates the end of components.
	 */
	IPathString subPath(int start, int end);

	/**
	 * @return <code>true</code> if this {@link IPathString} object represents an
	 *         absolute path.
	 */
	boolean isAbsolute();

    /**
     * Re roots this pathstring to a new parent and will remove <code>leadingComponentsToKeep</code>
     * leading components from this path.
     * 
     * @param newParent new parent pathstring to use.
     * @param leadingComonentsToKeep the number of top level components to keep/not cut off
     * @return the new {@link IPathString} after moving path to be rooted to the new parent
     */
    IPathString getReRootedPathString(IPathString newParent, int leadingComonentsToKeep);

    /**
	 * Return <code>true</code> if other is the same as this PathString.
	 * @param other 
	 */
	boolean equals(IPathString other, boolean caseSensitive);
	
}
