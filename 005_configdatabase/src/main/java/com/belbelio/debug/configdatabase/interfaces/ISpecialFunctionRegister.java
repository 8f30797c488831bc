/*
 * Register that also reports an address.
 */
package com.belbelio.debug.configdatabase.interfaces;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

public interface ISpecialFunctionRegister extends IRegister
{
	IAddress getAddress();
}
