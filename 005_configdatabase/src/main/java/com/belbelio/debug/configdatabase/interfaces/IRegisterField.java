/*
 * Named register field defined by a list of bit ranges, with enumeration names, a display format
 * and an access type. Getting the bit ranges or the access type may throw ConfigDatabaseException.
 */
package com.belbelio.debug.configdatabase.interfaces;

import java.util.List;
import java.util.Map;

public interface IRegisterField extends IDetails
{
	List<IBitRange> getFieldDefinition() throws ConfigDatabaseException;
	Map<String, IEnumerationValue> getEnumMap();
	DisplayFormat getPreferredDisplayFormat();
	AccessType getAccessType() throws ConfigDatabaseException;

}
