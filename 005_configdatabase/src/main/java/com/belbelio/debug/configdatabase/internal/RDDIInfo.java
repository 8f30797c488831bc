/*
 * Holds a library name and an optional library search path for IRDDIInfo, and the two getters
 * return both exactly as they were given to the constructor.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IRDDIInfo;

public class RDDIInfo 
	implements
		IRDDIInfo
{
	private String mLib;
	private String mPath;

	
	public RDDIInfo(String libraryName)
	{
		// The one-argument form leaves the search path null.
		this(libraryName, null);
	}
	
	
	public RDDIInfo(
				String libraryName,
				String libraryPath)
	{
		mLib  = libraryName;
		mPath = libraryPath;
	}
	
	
	
	/* ----------------------------------------------------------------------
	 * IRDDIInfo API
	 * ----------------------------------------------------------------------
	 */
	public String getLibraryName()
	{
		return mLib;
	}
	
	
	public String getLibrarySearchPath()
	{
		return mPath;
	}

}
