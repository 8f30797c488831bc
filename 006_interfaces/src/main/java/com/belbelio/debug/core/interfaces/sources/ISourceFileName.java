package com.belbelio.debug.core.interfaces.sources;

import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.IPathString;

/**
 * Interface for the source file name services.
 */
public interface ISourceFileName extends IFileName {
	/**
	 * Update the path targets of the from path to the to path.
	 *
	 * @return updated path
	 */
	public IPathString getReRootedPathName(IPathString from, int to);

	/**
	 * Get number of path components
	 *
	 * @return count
	 */
	public int getComponentCount();
}
