/*
 * Describes one field of a register: a fixed name, display name and description, plus bit ranges
 * and named enumeration values that addBits and addEnumValue build up after construction. Readable
 * and writable default to true and the preferred display format defaults to HEX, and each can be
 * changed through its setter.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DummyRegisterField implements IRegisterField {

	private final String name;
	private final List<Bits> bits;
	private final String desc;
	private final Map<String, Integer> enumValues;

	private boolean readable = true;
	private boolean writable = true;
	private final String displayName;
	private DisplayFormat preferredDisplayFormat = DisplayFormat.HEX;

	public DummyRegisterField(String name, String displayName, String description) {
		this.name = name;
		this.displayName = displayName;
		this.desc = description;
		this.bits = new ArrayList<Bits>();
		this.enumValues = new HashMap<String, Integer>();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public List<Bits> getFieldBits() {
		// An unmodifiable view: callers cannot add to it, but it shows bits that addBits adds
		// later.
		return Collections.unmodifiableList(this.bits);
	}

	@Override
	public Map<String, Integer> getEnumValues() {
		// Also a read-only view that reflects enumerators added after it was obtained.
		return Collections.unmodifiableMap(this.enumValues);
	}

	@Override
	public boolean isReadable() {
		return readable;
	}

	@Override
	public boolean isWritable() {
		return writable;
	}

	public void addBits(Bits bits) {
		this.bits.add(bits);
	}

	public void addEnumValue(String enumerator, int value) {
		// A second value for the same enumerator replaces the first.
		this.enumValues.put(enumerator, value);
	}

	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	@Override
	public DisplayFormat getPreferredDisplayFormat() {
		return preferredDisplayFormat;
	}

	public void setPreferedDisplayFormat(DisplayFormat preferredDisplayFormat) {
		this.preferredDisplayFormat = preferredDisplayFormat;
	}
}
