/*
 * Models a device register: its names, description, size, access type and preferred display
 * format, plus an ordered list of fields and a table of named field enumerations keyed by ID.
 * Fields arrive through addField or setFields, and enumerations arrive through addFieldEnum.
 * getEnumMap looks an enumeration up by that ID. The device-name map starts with one entry that
 * maps "<default_device>" to the canonical name, and setDeviceNames can replace it as a whole.
 * Reset value and mask are always reported as unknown.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.DisplayFormat;
import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Register
	implements
		IRegister
{
	private String canonicalName;
	private String displayName;
	private String description;
	private Map<String, String> deviceNames;
	private final int sizeInBytes;
	private final AccessType access;

	private List<IRegisterField> fields;

	
	@Override
	public String toString()
	{
		// String.valueOf keeps a null canonical name printable as "null"; a register named R0 with
		// description "Control" prints "R0 (Control)".
		StringBuilder b = new StringBuilder(String.valueOf(canonicalName));
		b.append(" (");
		b.append(description);
		b.append(")");

		return b.toString();
	}

	
	public Register(
			String canonicalName,
			String displayName,
			String description,
			int sizeInBytes,
			AccessType access)
	{
		this.canonicalName = canonicalName;
		// Collections.singletonMap gives an immutable one-entry map, so callers cannot add to it;
		// to change the device names, replace the map through setDeviceNames.
		deviceNames = Collections.singletonMap("<default_device>", canonicalName);
		this.displayName = displayName;
		this.description = description;
		this.sizeInBytes = sizeInBytes;
		this.access = access;
		fields = new ArrayList<IRegisterField>();
	}
	
	public Register(
			String canonicalName,
			int sizeInBytes,
			AccessType access)
	{
		// This form leaves displayName and description null until setDisplayName or setDescription
		// is called.
		deviceNames = Collections.singletonMap("<default_device>", canonicalName);
		this.canonicalName = canonicalName;
		this.sizeInBytes = sizeInBytes;
		this.access = access;
		fields = new ArrayList<IRegisterField>();
	}
	
	public Register(Register rhs)
	{
		this.access         = rhs.access;
		this.canonicalName  = rhs.canonicalName;
		this.description    = rhs.description;
		this.deviceNames    = rhs.deviceNames;
		this.displayName    = rhs.displayName;
		// Field initializers have already run before this body, so fieldEnums and
		// preferredDisplayFormat already exist here. The enum table and field list are copied into
		// new containers, while the device-name map object, the individual fields and the enum
		// maps stay shared with rhs.
		this.fieldEnums     = new HashMap<String, Map<String, IEnumerationValue>>(rhs.fieldEnums);
		this.fields         = new ArrayList<IRegisterField>(rhs.fields);
		this.sizeInBytes    = rhs.sizeInBytes;
		this.preferredDisplayFormat = rhs.preferredDisplayFormat;
	}
	
	/*
	 * Internal API
	 */
	void addField(IRegisterField field)
	{
		//Add a field to this register
		fields.add(field);
	}
	
	
	public void setFields(List<IRegisterField> fields)
	{
		//Will not de-duplicate whoever is calling this should do their own de-duplication
		this.fields = new ArrayList<IRegisterField>(fields.size());
		// Each element is copied into a fresh list, so later changes to the caller's list do not
		// reach this register; order is kept as given.
		for (IRegisterField f: fields)
		{
			this.fields.add(f);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccessType getAccessType()
	{
		return access;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCanonicalName()
	{
		return canonicalName;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getDeviceNames()
	{
		return deviceNames;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return displayName;
	}
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<IRegisterField> getRegisterFields()
	{
		// Returns the live field list, so fields added later through addField also appear in an
		// iteration already handed out.
		return fields;
	}
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSizeInBytes()
	{
	  return sizeInBytes;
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
	 * A second enum with the same ID replaces the first.
	 */
	void addFieldEnum(IFieldEnum fieldEnum)
	{
		//Add a field enum to the enum list
		fieldEnums.put(fieldEnum.getID(), fieldEnum.getEnumMap());

	}

	//Map of enums, id -> enum map
	//Each enum map is a map of name -> value
	private Map<String, Map<String, IEnumerationValue>> fieldEnums =
			new HashMap<String, Map<String, IEnumerationValue>>();

	/**
	 * Returns null when no enumeration was added under mapName.
	 */
	Map<String, IEnumerationValue> getEnumMap(String mapName)
	{
		return fieldEnums.get(mapName);
	}


	public void setDisplayName(String nameStr)
	{
		displayName = nameStr;		
	}

	public void setDescription(String descStr)
	{
		description = descStr;		
	}

	public void setDeviceNames(Map<String, String> devNames)
	{
		deviceNames = devNames;
	}

	private DisplayFormat preferredDisplayFormat = DisplayFormat.HEX;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DisplayFormat getPreferredDisplayFormat()
	{
		return preferredDisplayFormat;
	}

	public void setPreferredDisplayFormat(DisplayFormat preferredDisplayFormat)
	{
		this.preferredDisplayFormat = preferredDisplayFormat;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long getResetValue()
	{
		//No reset value is known for this register
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long getResetMask()
	{
		//No reset mask is known for this register
		return null;
	}
}
