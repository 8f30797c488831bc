/*
 * Hands out symbol property keys by name, numbering new names 0, 1, 2 in registration order and
 * returning the existing key for a name seen before. Numbering stops at 96 to fit SymbolInfo's
 * 64-bit and 32-bit sets. getProperties returns a read-only snapshot in which each key's index
 * equals its number.
 */
package com.belbelio.debug.core.interfaces.symbols;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class SymbolPropertyFactory {
	private volatile int count = 0;
	private final LinkedHashMap<String, SymbolPropertyKey<?>> props = new LinkedHashMap<String, SymbolPropertyKey<?>>();

	@SuppressWarnings("unchecked")
	final <T> SymbolPropertyKey<T> getPropertyKey(String name) {
		synchronized (props) {
			if (props.containsKey(name)) {
				return (SymbolPropertyKey<T>) props.get(name);
			}
			if (count >= 96) {
				String message = "You have created more than 96 symbol property kinds, this means you will need to completely refactor the SymbolInfo class";
				throw new IllegalArgumentException(message);
			}
			SymbolPropertyKey<T> prop = new SymbolPropertyKey<T>(name, count++);
			props.put(name, prop);
			return prop;
		}
	}
	
	final List<SymbolPropertyKey<?>> getProperties() {
		List<SymbolPropertyKey<?>> l;
		synchronized (props) {
			l = new ArrayList<SymbolPropertyKey<?>>(props.values());
		}
		return Collections.unmodifiableList(l);
		}
}
