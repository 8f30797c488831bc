/*
 * Looks up display labels for numeric values in a resource bundle, keyed by a prefix plus the
 * value in decimal or hex form. getValue returns null for an absent key, and both formatters use
 * that null to fall back to the bare number, otherwise appending the number in parentheses.
 */
package com.belbelio.debug.os.mqx;

import com.belbelio.util.HexNumberHelper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class for returning the string representations of values based on user value names.
 */
public class MappedValues
{
	private static final String BUNDLE_NAME = "com.belbelio.debug.os.mqx.values"; // $NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private MappedValues()
	{
	}

    public static String getValue(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
            return null;
		}
	}

    public static String getValueString(String prefix, long value)
    {
        String keyValue = prefix + "_" + value;
        String strValue = getValue(keyValue);
        // For example, prefix "STATE" and value 3 give key "STATE_3"; if that maps to "Ready" the
        // result is "Ready (3)", otherwise just "3".
        return strValue == null ? String.valueOf(value) : strValue + " (" + value + ")";
    }

    public static String getHexValueString(String prefix, long value, int limit)
    {
        String hexValue = HexNumberHelper.longToHexString(value, limit);
        String keyValue = prefix + "_" + hexValue;
        String strValue = getValue(keyValue);
        return strValue == null ? hexValue : strValue + " (" + hexValue + ")";
    }
}
