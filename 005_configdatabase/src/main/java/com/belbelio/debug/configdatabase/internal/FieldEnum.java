/*
 * Holds an enumeration field: its ID, an optional description set after construction, and a map
 * from names to enumeration values that setEnumerationMap can swap out.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;

import java.util.Map;

public final class FieldEnum implements IFieldEnum 
{
	private final String id;
	private Map<String, ? extends IEnumerationValue> enumMap;
	private String description = null;

	public FieldEnum(String id,
			Map<String, ? extends IEnumerationValue> theEnum) 
	{
		this.id = id;
		this.enumMap = theEnum;
	}

	@Override
	public Map<String, IEnumerationValue> getEnumMap() 
	{
		// Returns the stored map itself, not a copy, viewed through an unchecked cast to the wider
		// value type.
		return (Map<String, IEnumerationValue>)enumMap;
	}

	@Override
	public String getID() 
	{
		return id;
	}

	@Override
	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public void setEnumerationMap(Map< String, ? extends IEnumerationValue> map)
	{
		this.enumMap = map;
	}	
}
