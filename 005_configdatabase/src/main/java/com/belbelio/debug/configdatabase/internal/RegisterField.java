/*
 * Holds one register field: its names, description, access type, the list of bit ranges that place
 * it within the register, and an optional enumeration. The enumeration is tracked in two ways that
 * are set independently: setEnumMapName records a map name, and setEnumMap stores a copy of the
 * name-to-value map. Neither call fills in the other. The display format defaults to HEX.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.DisplayFormat;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.internal.parser.IExtendedRegisterField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterField 
	implements
		IExtendedRegisterField
{
	private final String name;
	private final String description;
	private final List<IBitRange> fieldDefinition;
	private final AccessType accessType;
	/**
	 * Stays null until setEnumMap is called, so getEnumMap returns null for a field without an
	 * enumeration.
	 */
	private Map<String, IEnumerationValue> fieldEnum = null;
	private String enumMapName;
	private String canonicalName;	
	private DisplayFormat preferredDisplayFormat = DisplayFormat.HEX;


	public RegisterField(
			String canonicalName,
			String name,
			String description,
			List<IBitRange> fieldDefinition,
			AccessType accessType)
	{
		this.canonicalName = canonicalName;
		this.name = name;
		this.description = description;
		// The bit-range list is kept as passed, not copied, so changes made by the caller show
		// through getFieldDefinition.
		this.fieldDefinition = fieldDefinition;
		this.accessType = accessType;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return name;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription()
	{
		return description;
	}
	
	
	


	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccessType getAccessType()
	{
		return accessType;
	}


	/**
	 * {@inheritDoc}
	 * @throws ConfigDatabaseException
	 */
	@Override
	public List<IBitRange> getFieldDefinition()
			throws ConfigDatabaseException
	{
		return fieldDefinition;
	}
	
	

	/**
	 * Set a map of values to names
	 * @param enumMap
	 */
	@Override
	public void setEnumMap(Map<String, IEnumerationValue> enumMap)
	{
		// Copying through the HashMap constructor keeps later edits to the caller's map out of
		// this field; enumMap must not be null.
		fieldEnum = new HashMap<String, IEnumerationValue>(enumMap);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Map<String, IEnumerationValue> getEnumMap()
	{
		return fieldEnum;
	}

	/**
	 *
	 * @param mapName Name of enumeration map
	 */
	public void setEnumMapName(String mapName)
	{
		this.enumMapName = mapName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEnumMapName()
	{
		return this.enumMapName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCanonicalName()
	{
		return this.canonicalName;
	}


	@Override
	public DisplayFormat getPreferredDisplayFormat()
	{
		return preferredDisplayFormat;
	}

	public void setPreferredDisplayFormat(DisplayFormat preferredDisplayFormat)
	{
		this.preferredDisplayFormat = preferredDisplayFormat;
	}
}
