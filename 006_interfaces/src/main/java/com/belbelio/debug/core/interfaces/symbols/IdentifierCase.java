package com.belbelio.debug.core.interfaces.symbols;

/**
 * How identifier names are treated with respect to case.
 */
public enum IdentifierCase {
	/**
	 * Declaration order fixes ordinal() and compareTo results, so reordering these constants
	 * changes them.
	 */
	CASE_SENSITIVE, UPPER_CASE, LOWER_CASE, CASE_INSENSITIVE
}
