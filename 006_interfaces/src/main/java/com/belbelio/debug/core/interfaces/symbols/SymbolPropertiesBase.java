/*
 * Stores a symbol's property values in a dense array ordered by key number, with a SymbolInfo bit
 * set recording which keys are present. Each info is interned through a static map, so objects
 * with the same key set share one SymbolInfo. Reads find a value's slot with getIndex. setProperty
 * and removeProperty install the interned info for the new key set and shift the array to keep it
 * dense.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;

import java.util.HashMap;
import java.util.List;

public class SymbolPropertiesBase {
	private Object[] props = new Object[4];

	private static final Object[] EMPTY = new Object[0];

	/**
	 * Shared by every instance; entries are added here and never removed.
	 */
	private static final HashMap<SymbolInfo, SymbolInfo> SymbolInfos = new HashMap<SymbolInfo, SymbolInfo>(); 
	 
	protected SymbolInfo info;

	/**
	 * Constructs a new SymbolPropertiesBase object.
	 */
	public SymbolPropertiesBase(SymbolInfo info) {
		this.info = getCanonicalInfo(info);
	}

	public <T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
		return info.containsProperty(key);
	}

	public <T> void setProperty(SymbolPropertyKey<T> key, T t) throws DebugException, PropertyException {
		if (t == null)
			throw new PropertyException(Messages.CANT_SET_PROPERTY_WITH_NULL_VALUE);
		// A key that is already present keeps its slot, so only its value changes.
		if (info.containsProperty(key)) {
			int index = info.getIndex(key);
			props[index] = t;
		} else {
			SymbolInfo newInfo = new SymbolInfo(info, key);
			SymbolInfo canonicalInfo = getCanonicalInfo(newInfo);
			int newPropCount = canonicalInfo.getPropertyCount();
			Object[] newProps;
			if (newPropCount > props.length) {
				// Grows by half, or to the exact count if that is larger; after clearProps the
				// array has length 0, so the first set allocates one slot.
				newProps = new Object[Math.max(newPropCount, (props.length * 3) >> 1)];
			} else {
				newProps = props;
			}
			int newPropIndex = canonicalInfo.getIndex(key);
			// Shifts from the top down so that no value is overwritten before it moves. Example:
			// with keys 0 and 3 in slots 0 and 1, adding key 1 gives newPropIndex 1 and moves slot
			// 1 to slot 2.
			for (int i = newPropCount - 2; i >= newPropIndex; i--) {
				newProps[i + 1] = props[i];
			}
			newProps[newPropIndex] = t;
			if (newProps != props) {
				for (int i = 0; i < newPropIndex; i++) {
					newProps[i] = props[i];
				}
			}
			info = canonicalInfo;
			props = newProps;
		}
	}

	private SymbolInfo getCanonicalInfo(SymbolInfo newInfo) {
		SymbolInfo canonicalInfo = SymbolInfos.get(newInfo);
		if (canonicalInfo == null) {
			SymbolInfos.put(newInfo, newInfo);
			canonicalInfo = newInfo;
		}
		return canonicalInfo;
	}

	public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
		if (!contains(key)) {
			throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key.key));
		}
		SymbolInfo newInfo = new SymbolInfo(info, key);
		SymbolInfo canonicalInfo = getCanonicalInfo(newInfo);
		Object[] newProps = props;

		// Index and count come from the old info, which still includes the key being removed; the
		// array keeps its length, and the freed last slot is set to null.
		int toRemoveIndex = info.getIndex(key);
		int propCount = info.getPropertyCount();

		for (int i = toRemoveIndex; i < propCount-1; i++) {
			newProps[i] = newProps[i + 1];
		}
		newProps[propCount-1] = null;
		info = canonicalInfo;
		props = newProps;
	}

	protected void clearProps() {
		props = EMPTY;
		info = info.bareKind;
	}

	public <T> T getPropertyOrNull(SymbolPropertyKey<T> key) {
		if (!info.containsProperty(key)) {
			return null;
		}
		int index = info.getIndex(key);
		return (T) props[index];
	}
	
	public List<SymbolPropertyKey<?>> getPropertyKeys() {
		return info.getSetProperties();
	}
	
	public int objectHashCode() {
		return super.hashCode();
	}
	
	public int size() {
		return info.getPropertyCount();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SymbolPropertiesBase) {
			SymbolPropertiesBase o = (SymbolPropertiesBase) obj;
			if (!info.equals(o.info)) {
				return false;
			}
			
			for (SymbolPropertyKey<?> prop : info.getSetProperties()) {
				// Stored values are never null because setProperty rejects null.
				if (!o.getPropertyOrNull(prop).equals(getPropertyOrNull(prop))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses only the key set, which stays consistent with equals; equals also needs the values
		// to match.
		return info.hashCode();
	}
}
