package com.belbelio.debug.core.interfaces.sources;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.ILocateVariableResolver;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.files.ISearchPathFileLocate;
import com.belbelio.util.TupleList;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Interface for source file locate services
 */
public interface ISourceFileLocate extends ISearchPathFileLocate {
	/**
	 * Add directory mapping from one path to another.
	 *
	 * @param from the from path (pattern)
	 * @param to the to path if from matches
	 * @throws FileException
	 * @throws DebugException
	 */
	public void addDirectoryMapping(IPathStringContainer from, IPathStringContainer to) throws FileException, DebugException;

	/**
	 * Delete directory mapping.
	 *
	 * @param from the from path (pattern)
	 * @param to the to path if from matches
	 */
	public void removeDirectoryMapping(IPathStringContainer from, IPathStringContainer to) throws FileException, DebugException;

	/**
	 * List of all directly mappings.
	 *
	 * @return from/to mappings
	 * @throws DebugException
	 */
	public TupleList<IPathStringContainer, IPathStringContainer> listDirectoryMapping() throws DebugException;

	/**
	 * Add variable resolver.
	 *
	 * @param locate locate engine
	 */
	public void addVariableResolver(ILocateVariableResolver locate);

	/**
	 * Remove variable resolver.
	 *
	 * @param locate locate engine
	 */
	public void removeVariableResolver(ILocateVariableResolver locate);

	/**
	 * Add prefix path for relative searches. Give hints to the naive search strategies for locating files.
	 *
	 * @param locatePrefix root location
	 */
	public void addSearchPrefix(File locatePrefix);

	/**
	 * Clear any existing search prefixes
	 */
	public void clearSearchPrefixes();

	/**
	 * Update a specified source file.
	 *
	 * @param sourceFile path of the source file
	 * @return updated file name or null if not found
	 */
	public ISourceFileName findSourceFile(ISourceFileName sourceFile) throws DebugException;

	/**
	 * Update a list of source files.
	 *
	 * @param sourceFiles Collection of source files
	 */
	public void findSourceFiles(Collection<ISourceFileName> sourceFiles) throws DebugException;

	/**
	 * Search for a specified file.
	 *
	 * @param toFind the file to find
	 * @return path of the specified file or null if the specified file is not found.
	 */
	public ISourceFileName findFile(IFileName toFind) throws DebugException;

	/**
	 * Search for a specified file.
	 *
	 * @param fileName <a fully qualified or partial> file name to find
	 * @return file name of the specified file or null if the specified file is not found.
	 */
	public List<ISourceFileName> findFiles(IPathString fileName) throws DebugException;

}
