/*
 * Maps a variable name to its string value through one lookup method.
 */
package com.belbelio.debug.core.interfaces.files;

public interface ILocateVariableResolver {
	
	String getValue(String variable);

}
