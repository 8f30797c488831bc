package com.belbelio.debug.core.interfaces.files;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * Handles file location using a list of search path.
 */
public interface ISearchPathFileLocate extends IFileLocate {

	/**
	 * Register a filename search path as a possible root directory for files. A search path
	 * can be a file or directory. The tail end of the file path is removed to find the root directory.
	 * 
	 * @param directory Directory or file path to register.
	 * @throws FileException Thrown if <code>directory</code> is already registered.
	 */
	public void addSearchDirectory(IPathStringContainer directory) throws FileException, DebugException;

	/**
	 * Remove a file search path from the collection.
	 * 
	 * @param directory Directory or file path to remove.
	 */
	public void removeSearchDirectory(IPathStringContainer directory) throws FileException, DebugException;

	/**
	 * Get a list of search path directories.
	 * 
	 * @return A list of IPathString which refer to each search path directory.
	 */
	public List<IPathStringContainer> listSearchDirectories();
}
