/*
 * Fetches text for keys from a resource bundle; a missing key is returned wrapped as "!key!"
 * instead of throwing, so absent entries show up visibly.
 */
package com.belbelio.debug.os.mqx;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "com.belbelio.debug.os.mqx.tadManager.messages"; //$NON-NLS-1$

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
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}
}
