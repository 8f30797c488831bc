package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads resource strings for the STP Protocol package.
 *
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.belbelio.debug.dtsl.decoders.stm.stpprotocol.messagetext"; //$NON-NLS-1$

	/**
	 * Loaded once at class initialisation; if the bundle is absent, getBundle throws and the class
	 * fails to load.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Get string from the message bundle.
	 * @param key Key identifing which string to fetched.
	 * @return The String value for the given key.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields !key! instead of throwing, so a message can still be built.
			return '!' + key + '!';
		}
	}
}
