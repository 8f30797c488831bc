/*
 * Holds a normalised path and, when built from a raw string, that raw text as well. toString gives
 * the normalised form, while toOriginalString gives the raw text if it was kept. Equality and
 * hashing use only the normalised path, so containers built from "a\\b" and "a/b" are equal.
 */
package com.belbelio.debug.core.engine.files;

import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;

/**
 * Implements a container for maintaining a path string with an original non-normalised path if provided during
 * construction.
 * 
 * 
 */
public class PathStringContainer implements IPathStringContainer
{
	private final IPathString normalisedPath;
	private final String originalPath;

	public PathStringContainer(IPathString ps)
	{
		this.normalisedPath = ps;
		// A null original marks that no raw text exists, so toOriginalString falls back to the
		// normalised path.
		this.originalPath = null;
	}

	public PathStringContainer(String unNormalisedPathString)
	{
		this.originalPath = unNormalisedPathString;
		this.normalisedPath = new PathString(unNormalisedPathString);
	}

	public int compareTo(PathString otherPath)
	{
		return this.normalisedPath.compareTo(otherPath);
	}

	@Override
	public IPathString getPathString()
	{
		return this.normalisedPath;
	}

	@Override
	public String toString()
	{
		return this.normalisedPath.toString();
	}

	public String toOriginalString()
	{
		if (this.originalPath != null)
		{
			return this.originalPath;
		}
		else
		{
			return this.normalisedPath.toString();
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		else if (o instanceof IPathStringContainer)
		{
			final IPathStringContainer no = (IPathStringContainer) o;
			// Matches any IPathStringContainer by its path string alone, ignoring the original
			// text, which keeps it in line with hashCode.
			return this.normalisedPath.equals(no.getPathString());
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return this.normalisedPath.hashCode();
	}
}
