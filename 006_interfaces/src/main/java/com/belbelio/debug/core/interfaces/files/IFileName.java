package com.belbelio.debug.core.interfaces.files;

/**
 * Interface to an object which represents any type of filename that can
 * be used within RDDI-Debug.
 */
public interface IFileName extends Comparable<Object> {

	/**
	 * Return the full filename for a filename.
	 * 
	 * @return The full pathname to the file, or <code>null</code> if this has
	 *         not yet been set.
	 */
	IPathString getFullPathName();

	/**
	 * Return the local PathString from a filename.
	 * 
	 * @return The local pathname to the file, or <code>null</code> if this has
	 *         not yet been set.
	 */
	IPathString getLocalPathName();

	/**
	 * Set the local filename for a filename.
	 * 
	 * @param localPathName
	 */
	void setLocalPathName(IPathString localPathName);
}
