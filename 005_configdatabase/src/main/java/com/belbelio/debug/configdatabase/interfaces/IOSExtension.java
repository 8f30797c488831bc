package com.belbelio.debug.configdatabase.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface IOSExtension {
	/**
	 * Declared order runs from INCOMPATIBLE to COMPATIBLE, so ordinals rank compatibility.
	 */
	enum OSExtensionCompatibility {
		INCOMPATIBLE,
		DEPRECATED,
		COMPATIBLE
	}

	String getId();
	String getName();
	String getDescription();
	URL getLocation();
	String getProvider();
	/**
	 * Returns a stream, and reading the logo may fail with IOException.
	 */
	InputStream getLogo() throws IOException;
	/**
	 * Checks whether an extension can be used for a specific SoC, platform and core.
	 * 
	 * @param socName SoC to check for, can be null, in which case it is skipped.
	 * @param platformName Platform to check for, can be null, in which case it is skipped.
	 * @param coreName Core to check for, can not be null.
	 */
	boolean isApplicable(String socName, String platformName, String coreName);
	/**
	 * The version is a free string, so compare it as text, not numerically.
	 */
	String getVersion();
	OSExtensionCompatibility getCompatibility();
}
