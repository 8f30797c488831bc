package com.belbelio.debug.core.interfaces.files;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Handles file location.
 * 
 */
public interface IFileLocate {

	/**
	 * Attempts to find the filename described in <code>fileName
 	 * </code> along each search path rule currently installed.
	 * 
	 * @param fileName
	 * @return If the file can be found, a new filename with its
	 *         {@link IFileName#getLocalPathName()} set to the
	 *         appropriate local filename. If the file cannot be found,
	 *         <code>fileName
 	 *         </code> is returned back unmodified.
	 */
	IFileName findFile(IFileName fileName) throws DebugException;
}
