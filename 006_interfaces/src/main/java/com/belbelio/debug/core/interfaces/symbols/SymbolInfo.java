/*
 * Records which symbol properties are present as a bit set: keys numbered 0 to 63 use bits of a
 * long, and keys 64 to 95 use bits of an int. SymbolPropertiesBase interns these sets and uses
 * getIndex to find a value's slot in its dense value array. SymbolPropertyFactory supplies the key
 * numbers and the key list that turns bits back into keys. Instances never change; adding or
 * removing a property builds a new instance.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.util.BitManipulator;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to represent the set of properties associated with an
 * {@link ISymbolProperties} instance. Note that multiple
 * ISymbolProperties may share the same SymbolInfo instance.
 *
 */
public class SymbolInfo {
	private final long properties1;
	private final int properties2;
	/**
	 * Always a no-property instance made by the default constructor, because the copying
	 * constructor only passes it along; clearProps falls back to it.
	 */
	final SymbolInfo bareKind;

	/** The default kind. */
	public SymbolInfo() {
		bareKind = this;
		properties1 = 0;
		properties2 = 0;
	}

	/**
	 * A new kind derived from {@code info} with the given property toggled.
	 *
	 * @param info This is the kind which the new kind is derived from.
	 * @param key This is key to the property.
	 */
	public <T> SymbolInfo(SymbolInfo info, SymbolPropertyKey<T> key) {
		bareKind = info.bareKind;
		if (key.number < 64) {
			// XOR toggles the bit, so this one constructor serves both for adding and for removing
			// a key.
			properties1 = info.properties1 ^ (1l << key.number);
			properties2 = info.properties2;
		} else {
			properties1 = info.properties1;
			properties2 = info.properties2 ^ (1 << (key.number - 64));
		}
	}

	public boolean containsProperty(SymbolPropertyKey<?> prop) {
		if (prop.number < 64) {
			if ((properties1 & (1l << prop.number)) != 0)
				return true;
			return false;
		}

		if ((properties2 & (1 << (prop.number - 64))) != 0)
			return true;
		return false;
	}

	/**
	 * Counts the present keys with a lower number, which gives the key's slot in the value array.
	 * Example: with keys 0, 1 and 3 present, asking for key 3 keeps bits 0 to 2, finds two set and
	 * returns 2.
	 */
	public int getIndex(SymbolPropertyKey<?> prop) {
		int key = prop.number;
		int val = 0;
		long mask;
		
		// For keys 64 and up, every bit of the long lies below them, so the whole long is counted.
		if (key > 63)
			mask = 0l;
		else 
			mask = (0xFFFFFFFFFFFFFFFFl << key);
		
		mask = ~mask;
		long s1 = mask & properties1;
		val += BitManipulator.populationCount(s1);
		if (key >= 64) {
			key = key - 64;
			int s2 = 0xFFFFFFFF;
			s2 = s2 << key;
			s2 = ~s2;
			s2 = s2 & properties2;
			val += BitManipulator.populationCount(s2);
		}
		return val;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SymbolInfo)) {
			return false;
		}
		SymbolInfo info = (SymbolInfo) o;
		if (info.properties1 != properties1 || info.properties2 != properties2) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds both halves of the long into the int; bareKind takes no part, matching equals.
		return (int) properties1 ^ (int)(properties1 >> 32) ^ properties2;
	}

	public List<SymbolPropertyKey<?>> getSetProperties() {
		List<SymbolPropertyKey<?>> availableProps = SymbolProperties.factory.getProperties();
		List<SymbolPropertyKey<?>> result = new ArrayList<SymbolPropertyKey<?>>();
		long value1 = properties1;
		int count = 0;
		// A bit position maps straight to a list index because the factory's list is ordered by
		// key number.
		while (value1 != 0) {
			if ((value1 & 0x1) != 0) {
				result.add(availableProps.get(count));
			}
			value1 >>>= 1;
			count++;
		}
		
		count = 0;
		int value2 = properties2;
		while (value2 != 0) {
			if ((value2 & 0x1) != 0) {
				result.add(availableProps.get(count + 64));
			}
			value2 >>>= 1;
			count++;
		}
		return result;
	}

	public int getPropertyCount() {
		return BitManipulator.populationCount(properties1) + BitManipulator.populationCount(properties2);
	}
	
	@Override
	public String toString() {
		List<SymbolPropertyKey<?>> props = SymbolProperties.factory.getProperties();
		StringBuilder b = new StringBuilder();
		long l = properties1;
		int i = 0;
		while (i < 64 && l != 0) {
			if ((l & 0x1l) != 0) {
				b.append(" ");
				b.append(props.get(i));
			}
			l >>>= 1;
			i++;
		}
		int i2 = properties2;
		i = 0;
		while (i < 32 && i2 != 0) {
			if ((i2 & 0x1) != 0) {
				b.append(" ");
				b.append(props.get(i + 64));
			}
			i2 >>>= 1;
			i++;
		}
		return b.toString();
	}
}
