/*
 * Looks up localized text in this package's messagetext bundle, loaded once when the class
 * initializes; an unknown key returns the key between exclamation marks, such as "!foo!".
 */
package com.belbelio.debug.dtsl.decoders.stm;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "com.belbelio.debug.dtsl.decoders.stm.messagetext"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch(MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}
}
