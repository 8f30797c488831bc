package com.belbelio.debug.core.interfaces.files;

/**
 * Interface for objects that allow access to an {@link IPathString} as an aggregated object.
 *
 */

public interface IPathStringContainer {
	/**
	 * Return the {@link IPathString} represented by this {@link IPathStringContainer}.
	 * 
	 * @return the {@link IPathString} represented by this object.
	 */
	IPathString getPathString();
	
	/**
	 * Returns a file name string as the user originally submitted to
	 * us.  If non-null then this method returns the same string with
	 * which the file location was passed.  If the user passed a
	 * filename with separators different from the client platform
	 * (eg. they used '/' separators when user the client is a
	 * Windows GUI) then this method will return that filename,
	 * i.e. using '/' separators. getFullName() will return the ACTUAL
	 * name, i.e. using '\' separators..
	 * 
	 * @return a file name string as the user originally submitted to us.
	 */
    String toOriginalString();
}
