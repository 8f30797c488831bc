/*
 * Looks up text by key in a resource bundle that is loaded once, when the class initialises;
 * STMDecodeException uses it to build its messages.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.belbelio.debug.dtsl.decoders.stm.stmobjects.messagetext"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key gives back the key wrapped in exclamation marks instead of throwing,
			// e.g. "Foo" gives "!Foo!".
			return '!' + key + '!';
		}
	}
}
