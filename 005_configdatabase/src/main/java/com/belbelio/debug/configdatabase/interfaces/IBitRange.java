/*
 * Marks a span of bits by its first and last positions.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IBitRange
{
	int getFirst();
	int getLast();
}
