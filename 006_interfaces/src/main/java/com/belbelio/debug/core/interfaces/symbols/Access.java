/*
 * Four access values: NONE plus PUBLIC, PROTECTED and PRIVATE, with no behaviour.
 */
package com.belbelio.debug.core.interfaces.symbols;

public enum Access { NONE, PUBLIC, PROTECTED, PRIVATE }
