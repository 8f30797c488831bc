/*
 * Parameter limited to listed choices, each mapped to a string value.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IEnumParameter<T> extends IParameter<T> {
	Iterable<T> getChoices();
	String getValue(String choice) throws ConfigDatabaseException;
}
