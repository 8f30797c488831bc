/*
 * One named, numbered entry in a register field's enumeration map.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IEnumerationValue {
	String getID();
	Integer getNumber();
	String getName();
}
