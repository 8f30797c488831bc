/*
 * Implemented by target abstractions that can hand out semihosting support.
 */
package com.belbelio.debug.os.semihosting;

public interface ISemihostingSupportProvider 
{
	ISemihostingSupport getSemihostingSupport();
}
