/*
 * Gives an access type as a single string code.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IAccessType
{
	String getCode();
}
