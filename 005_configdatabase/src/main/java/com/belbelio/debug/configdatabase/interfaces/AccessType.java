/*
 * Lists the access permissions a register or register field can declare.
 */
package com.belbelio.debug.configdatabase.interfaces;

public enum AccessType
{
	READ_ONLY,
	READ_WRITE,
	READ_MODIFY_WRITE,
	WRITE_ONLY,
	UNSPECIFIED;

}
