package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.properties.PropertyKey;

/**
 * Key for a {@link ISetting} instance
 *
 */
public class SettingKey<T extends ISetting> extends PropertyKey<T>
{

	/**
	 * Constructs a key that will act as a unique identifier for a setting.
	 *
	 * @param keyValue
	 *            a string having a format analogous to a Java package name
	 *            (with properly qualified company names, etc.) in order to
	 *            guarantee uniqueness.
	 */
	public SettingKey(String keyValue)
	{
		// All key behaviour comes from PropertyKey. The type parameter only fixes the setting type
		// that findSetting returns for this key.
		super(keyValue);
	}
}
