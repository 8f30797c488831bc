/*
 * Names a library and its search path for an activity.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IRDDIInfo {
	String getLibraryName();
	String getLibrarySearchPath();
}
