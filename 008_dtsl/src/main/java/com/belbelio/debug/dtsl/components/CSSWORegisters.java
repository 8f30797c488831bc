package com.belbelio.debug.dtsl.components;

/**
 * Register IDs passed to writeRegister by CSSWO.
 */
public class CSSWORegisters {

	public static final int CODR = 0x4; //Coherent trace Output Rate

	public static final int SPPR = 0x3C; //Selected Pin Protocol
}
