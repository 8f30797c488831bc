/*
 * A typed property name paired with a number from SymbolPropertyFactory; because the constructor
 * is package-private, keys are made through the factory. Equality, hashing and ordering use only
 * the number, and the name plays no part in them.
 */
package com.belbelio.debug.core.interfaces.symbols;

/**
 * The class that represents a SymbolProperty key.
 *
 */
public class SymbolPropertyKey<T> implements Comparable<SymbolPropertyKey<?>> {
	public final int number;
	public final String key;

	SymbolPropertyKey(String property, int number) {
		this.key = property;
		this.number = number;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("(");
		b.append(key);
		b.append(" , ");
		b.append(number);
		b.append(")");
		return b.toString();
	}

	@Override
	public int compareTo(SymbolPropertyKey<?> o) {
		return ((Integer) number).compareTo(o.number);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SymbolPropertyKey<?>) {
			SymbolPropertyKey<?> sp = (SymbolPropertyKey<?>) o;
			if (((Integer) number).compareTo(sp.number) == 0)
				return true;
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return number;
	}
}
