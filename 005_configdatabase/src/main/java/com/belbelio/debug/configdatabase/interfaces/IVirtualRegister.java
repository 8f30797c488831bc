/*
 * Register that lists references to other registers, each with a bit range and shift.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IVirtualRegister extends IRegister
{
	Iterable<IDeviceRegisterReference> getRegisterReferences();
}
