/*
 * Describes one named register field as a set of bit ranges, plus optional enumeration names,
 * access flags and a preferred display format that starts as hex. The package-private constructors
 * and adders build it up. The interface getters hand back the stored list and map themselves, so
 * later additions show through to callers.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterField implements IRegisterField {

	private final String m_Name;
	private final String m_DisplayName;
	private final String m_Description;

	private List<Bits> m_Bits; // Mult bits
	private Map<String, Integer> m_EnumValues;
	
	private final boolean m_Writable;
	private final boolean m_Readable;

	private DisplayFormat preferredDisplayFormat;

	RegisterField(String name, String displayName, String description, boolean readable, boolean writable){
		m_Name = name;
		m_DisplayName = displayName;
		m_Description = description;
		m_Bits = new ArrayList<>();
		m_Readable = readable;
		m_Writable = writable;
		
		preferredDisplayFormat = DisplayFormat.HEX;
	}
	
	/**
	 * Shortcut for a single-bit field: for bit 5 it records one range with offset 5 and size 1.
	 */
	RegisterField(String name, String displayName, String description, boolean readable, boolean writable, int bit){
		m_Name = name;
		m_DisplayName = displayName;
		m_Description = description;
		m_Bits = new ArrayList<>();
		
		m_Writable = writable;
		m_Readable = readable;
		
		preferredDisplayFormat = DisplayFormat.HEX;
		
		addBits(bit, 1);
	}
	
	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public String getDisplayName() {
		return m_DisplayName;
	}

	@Override
	public String getDescription() {
		return m_Description;
	}
	
	@Override
	public List<Bits> getFieldBits() {
		return m_Bits;
	}
	
	/**
	 * Ranges are appended in call order and are not checked for overlap or merged, so a field
	 * split across bits 0-3 and 8-11 takes two calls.
	 */
	void addBits(int offset, int size){
		Bits b = new Bits();
		b.offset = offset;
		b.size = size;
		m_Bits.add(b);
	}
	
	@Override
	public Map<String, Integer> getEnumValues() {
		return m_EnumValues;
	}
	
	void addEnumValue(String name, int value){
		if(m_EnumValues == null){
			m_EnumValues = new HashMap<>();
		}
		m_EnumValues.put(name, value);
	}
	
	/**
	 * Creates the map even when the input is empty, so getEnumValues then returns an empty map
	 * instead of null; a name already present takes the new number.
	 */
	void addEnumValues(Map<String, IEnumerationValue> enumValues){
		if(m_EnumValues == null){
			m_EnumValues = new HashMap<>();
		}
		for (Map.Entry<String, IEnumerationValue> enumValEntry : enumValues.entrySet())
		{
			addEnumValue(enumValEntry.getKey(), enumValEntry.getValue().getNumber());
		}
	}

	@Override
	public boolean isWritable() {
		return m_Writable;
	}	
	
	@Override
	public boolean isReadable() {
		return m_Readable;
	}

	void setPreferredDisplayFormat(DisplayFormat preferredDisplayFormat) {
		this.preferredDisplayFormat = preferredDisplayFormat;
	}

	@Override
	public DisplayFormat getPreferredDisplayFormat() {
		return preferredDisplayFormat;
	}

}
