/*
 * Looks up display strings by key in one resource bundle, loaded once when the class initializes.
 */
package com.belbelio.debug.os.mqx.tables;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Quick and nasty i18n resource management.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.belbelio.debug.os.mqx.tables.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key between exclamation marks, e.g. title gives !title!,
			// so the lookup never throws.
			return '!' + key + '!';
		}
	}

}
