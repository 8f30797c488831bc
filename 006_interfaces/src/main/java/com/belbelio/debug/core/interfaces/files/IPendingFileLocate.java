package com.belbelio.debug.core.interfaces.files;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * Handles file location where the file may not be available at the time the
 * filename is registered.
 * 
 */
public interface IPendingFileLocate extends IFileLocate {

	/**
	 * Add a file to be used to help find paths. The path edited with the
	 * location rules and moved into a full path if possible.
	 * 
	 * @param file
	 */
	void addPendingFile(IPathStringContainer file) throws FileException, DebugException;

	/**
	 * Remove a possible filename file from the collection.
	 * 
	 * @param file
	 */
	void removePendingFile(IPathStringContainer file) throws FileException, DebugException;

	/**
	 * Get a list of files that could help locate paths.
	 * 
	 * @return list of possible filename files
	 */
	List<IPathStringContainer> listPendingFiles();

	/**
	 * Clear filename files.
	 */
	void clearPendingFiles();
}
