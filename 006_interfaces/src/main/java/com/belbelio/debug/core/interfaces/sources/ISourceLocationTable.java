package com.belbelio.debug.core.interfaces.sources;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

/**
 * Interface for updating the source location table
 * <p>
 * Note: Provides the ability to add and removal of source locations and source position.
 *
 */
public interface ISourceLocationTable {
	/**
	 * Make a source location permanent (can be searched for).
	 *
	 * @param sourceLocation the source location
	 * @throws DebugException
	 * @throws FileException
	 */
	public void addSourceLocation(ISourceLocation sourceLocation) throws DebugException, FileException;

	/**
	 * Delete a specific segment of image range.
	 *
	 * @param image the image address range
	 */
	public void deleteSourceLocationsForImage(IImageSymbol image) throws DebugException, FileException;

	/**
	 * Make a source file name known
	 *
	 * @param image the image address range
	 * @param fileName the source file name
	 * @return the recorded file name (or an existing file name if one exists)
	 *
	 * @throws DebugException
	 * @throws FileException
	 */
	public ISourceFileName addSourceFile(IImageSymbol image, ISourceFileName fileName) throws DebugException, FileException;

	/**
	 * Delete a specific segment of image range.
	 *
	 * @param image the image address range
	 */
	public void deleteSourceFilesForImage(IImageSymbol image) throws DebugException, FileException;

	/**
	 * Adds a source location provider that will be queried for source locations when they are needed.
	 *
	 * @param sourceLocationProvider
	 * @throws DebugException
	 */
	public void addSourceLocationProvider(ISourceLocationProvider sourceLocationProvider) throws DebugException;

	/**
	 * Tests whether the source location table is empty. This method is used to test whether the source location table should be loaded on demand.
	 *
	 * @return <code>true</code> if the source location table is empty
	 * @throws DebugException
	 */
	public boolean isSourceLocationTableEmpty() throws DebugException;
}
