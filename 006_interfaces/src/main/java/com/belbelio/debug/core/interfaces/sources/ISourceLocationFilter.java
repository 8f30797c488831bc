package com.belbelio.debug.core.interfaces.sources;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * An interface for filtering source locations
 */
public interface ISourceLocationFilter {
	/**
	 * Decide whether to return this source location
	 *
	 * <p>
	 * This call is useful for filtering out duplicate source locations in the face of multiple different sources of source location information.
	 * </p>
	 *
	 * @param sourceLocation
	 *            the {@linkplain ISourceLocation source location} being processed
	 * @return <code>true</code> to return this source location and <code>false</code> to remove it from this search result.
	 * @throws DebugException
	 */
	boolean returnLocation(ISourceLocation sourceLocation) throws DebugException;
}
