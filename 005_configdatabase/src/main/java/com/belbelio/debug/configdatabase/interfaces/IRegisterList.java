/*
 * Tree of registers: each list holds registers and nested lists, plus a filter string and a
 * replaceable flag.
 */
package com.belbelio.debug.configdatabase.interfaces;

import java.util.List;

public interface IRegisterList extends IDetails
{

	String getFilter();
	List<IRegister> getRegisters() throws ConfigDatabaseException;
	List<IRegisterList> getRegisterLists() throws ConfigDatabaseException;
	boolean isReplaceable();

}
