/*
 * Three virtual modifiers a member may carry; NONE means neither.
 */
package com.belbelio.debug.core.interfaces.symbols;

/** Virtual modifiers */
public enum Virtuality {
	NONE, VIRTUAL, PURE_VIRTUAL;
}
