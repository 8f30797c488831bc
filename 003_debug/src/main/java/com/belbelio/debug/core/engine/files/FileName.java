/*
 * Pairs a normalised full path with an optional local path that is used only for display.
 * Ordering, equality and hashing all use the full path, so two names with different local paths
 * still count as equal.
 */
package com.belbelio.debug.core.engine.files;

import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.IPathString;

/**
 * Implementation of {@link IFileName#getFullPathName()} which uses {@link PathString}.
 * 
 */
public class FileName implements IFileName
{
	private IPathString			localPathName	= null;
	private final IPathString	fullPathName;

	public FileName(String name)
	{
		fullPathName = new PathString(name);
	}

	@Override
	public IPathString getFullPathName()
	{
		return fullPathName;
	}

	public int compareTo(Object o)
	{
		// Throws ClassCastException if o is not an IFileName. The local path plays no part in the
		// comparison.
		return getFullPathName().compareTo(((IFileName) o).getFullPathName());
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean equals;

		if (this == obj)
		{
			equals = true;
		}
		else if (obj instanceof FileName)
		{
			// Only FileName instances can be equal, and only when their full paths compare as
			// zero, which agrees with the hash below.
			equals = this.compareTo(obj) == 0;
		}
		else
		{
			equals = false;
		}

		return equals;
	}

	@Override
	public int hashCode()
	{
		return fullPathName.hashCode();
	}

	public IPathString getLocalPathName()
	{
		return localPathName;
	}
	
	public void setLocalPathName(IPathString localPathName)
	{
		this.localPathName = localPathName;
	}

	/**
	 * Returns the local path if it has been set, the full path if it has not.
	 */
	@Override
	public String toString()
	{
		// localPathName stays null until setLocalPathName supplies one.
		if (localPathName != null)
		{
			return localPathName.toString();
		}
		else
		{
			return fullPathName.toString();
		}
	}
}
