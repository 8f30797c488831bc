package com.belbelio.debug.configdatabase.interfaces;

import java.util.Map;

public interface IRegister extends IDetails
{
	/**
	 * Angle brackets keep this key apart from vendor device names used as getDeviceNames keys.
	 */
	public static final String DEFAULT_DEVICE = "<default_device>";

	/**
	 * Get the access type for each device that the register applies to. The key is a vendor string identifying the
	 * device the access type is for. I.e. key = vendor specific device name, value = AccessType
	 */
	Map<String, String> getDeviceNames();

	int getSizeInBytes();

	AccessType getAccessType();

	Iterable<IRegisterField> getRegisterFields();

	DisplayFormat getPreferredDisplayFormat();

	/**
	 * Reset mask and value are boxed Long, and unboxing a null result throws.
	 */
	Long getResetMask();

	Long getResetValue();

}
