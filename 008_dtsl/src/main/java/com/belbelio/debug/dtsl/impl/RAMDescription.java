/*
 * Holds the fixed physical geometry of one RAM (total size, sets, ways and line size), set once by
 * the constructor and immutable afterwards.
 */
package com.belbelio.debug.dtsl.impl;

/**
 * Physical description of a RAM.
 */
public class RAMDescription {
	public final long size;
	public final int sets;
	public final int ways;
	public final int lineSize;
	
	public RAMDescription(long size, int sets, int ways, int lineSize) {
		this.size = size;
		this.sets = sets;
		this.ways = ways;
		this.lineSize = lineSize;
	}
}
