/*
 * Two calling convention values, NORMAL and NON_STANDARD, held as plain constants.
 */
package com.belbelio.debug.core.interfaces.symbols;

public enum CallingConvention { NORMAL, NON_STANDARD }
