/*
 * Name, description and canonical-name accessors shared by registers, register fields and register
 * lists.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IDetails {
	String getName();

	String getDescription();

	String getCanonicalName();
}
