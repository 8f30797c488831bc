/*
 * Three visibility modifiers that a symbol may carry.
 */
package com.belbelio.debug.core.interfaces.symbols;

/** Visibility modifiers */
public enum Visibility {
	LOCAL, EXPORTED, QUALIFIED;
}
