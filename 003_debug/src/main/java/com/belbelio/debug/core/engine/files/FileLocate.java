/*
 * Keeps an ordered list of search directories for locating files, which subclasses can read
 * through the protected field. Adding and removing change that shared list directly, while listing
 * hands back a separate copy.
 */
package com.belbelio.debug.core.engine.files;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.files.IFileLocate;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.files.ISearchPathFileLocate;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements search paths for locating files.
 * 
 * Implements {@link IFileLocate} based on the {@link PathString} class.
 * 
 */
public abstract class FileLocate implements IFileLocate, ISearchPathFileLocate
{
	/**
	 * Directories to search for a file name.
	 */
	protected final List<IPathStringContainer>	searchDirectories	= new ArrayList<IPathStringContainer>();

	public void addSearchDirectory(IPathStringContainer pathName) throws FileException, DebugException
	{
		// Appends without any check, so the same directory can be listed more than once.
		searchDirectories.add(pathName);
	}

	public void removeSearchDirectory(IPathStringContainer pathName) throws FileException, DebugException
	{
		// Removes only the first entry equal to pathName and does nothing if none matches.
		searchDirectories.remove(pathName);
	}

	public List<IPathStringContainer> listSearchDirectories()
	{
		List<IPathStringContainer> result = new ArrayList<IPathStringContainer>();
		// Copies into a new list, so callers that change the result leave searchDirectories
		// untouched, though the elements themselves are shared.
		result.addAll(searchDirectories);
		return result;
	}

}
