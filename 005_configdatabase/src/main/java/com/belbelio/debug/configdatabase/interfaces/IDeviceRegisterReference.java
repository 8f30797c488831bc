/*
 * Refers to a register by name, with a bit range and shift.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IDeviceRegisterReference
{
	IBitRange getBitRange();
	int getShift();
	String getRegisterName();
}
