package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;

import java.util.List;

/**
 * Source lookup and source path settings for this context.
 */
public interface ISourceService
{
	/**
	 * For a given address in the whole system address map, the associated list
	 * of source positions to def.
	 * 
	 * @param location
	 *            : either a string (source function and line number...) or an
	 *            address object
	 * @return The list of ISourcePosition
	 */
	List<ISourcePosition> getSourceLocations(Object location) throws DebugException;

	/**
	 * Replaces the search directories with the given array.
	 */
	void setSourceSearchDirectories(String[] directories) throws DebugException;

	String[] getSourceSearchDirectories() throws DebugException;

	/**
	 * Passed as strings, with no pairing shown in the type.
	 */
	void setSubstitutePaths(String[] substitutePaths) throws DebugException;

	String[] getSubstitutePaths() throws DebugException;
}
