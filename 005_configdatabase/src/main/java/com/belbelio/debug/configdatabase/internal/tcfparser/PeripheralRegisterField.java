/*
 * Holds one bit field of a register: its names, description, access type, the bit ranges it spans
 * and an optional enumeration ID. Enumeration values are not stored in the field. Instead, the ID
 * is looked up each time getEnumMap is called, in a map handed over at construction.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.DisplayFormat;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class PeripheralRegisterField implements IRegisterField
{
	private String guiName;
	private String description;
	private String canonicalName;
	private List<IBitRange> bitRanges;
	private Map<String, IFieldEnum> enumMap;
	private AccessType accessType;
	private String enumID;
	
	/**
	 * The map reference is kept, so enumerations added to that map after this field was built are
	 * still found.
	 */
	public PeripheralRegisterField(final Map<String, IFieldEnum> enumProvider)
	{
		this.bitRanges = new ArrayList<IBitRange>();
		this.enumMap = enumProvider;
		// Access starts as UNSPECIFIED, unlike registers, which start as READ_WRITE.
		this.accessType = AccessType.UNSPECIFIED;
	}

	public String getName()
	{
		return this.guiName;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getCanonicalName()
	{
		return this.canonicalName;
	}

	public List<IBitRange> getFieldDefinition() throws ConfigDatabaseException
	{
		return this.bitRanges;
	}

	public AccessType getAccessType() throws ConfigDatabaseException
	{
		return this.accessType;
	}

	public Map<String, IEnumerationValue> getEnumMap()
	{
		// Returns null when no enumeration is registered under enumID.
		final IFieldEnum map = this.enumMap.get(this.enumID);
		if (map != null)
		{
			return map.getEnumMap();
		}
		return null;
	}
	
	public DisplayFormat getPreferredDisplayFormat()
	{
		return DisplayFormat.HEX;
	}

	public void setGuiName(String guiName)
	{
		this.guiName = guiName;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setCanonicalName(String canonicalName)
	{
		this.canonicalName = canonicalName;
	}

	/**
	 * Ranges keep insertion order; getFieldDefinition returns this same list.
	 */
	public void addBitRange(IBitRange range)
	{
		this.bitRanges.add(range);
	}

	public void setEnumerationID(String enumID)
	{
		this.enumID = enumID;
	}
	
	public void setAccess(AccessType access)
	{
		this.accessType = access;
	}
	
}
