package com.belbelio.debug.configdatabase.interfaces;

import java.net.URL;

public interface ITaxonomy {
	/**
	 * Language tag for the languagePreference argument of getDescription.
	 */
	public static final String DEFAULT_LANG = "en";

	/**
	 * @return taxonomy id of this entity.
	 */
	String getTaxonomyId();

	/**
	 * @return description of this taxonomy
	 */
	String getDescription(String languagePreference) throws ConfigDatabaseException;

	/**
	 * @return image of this taxonomy
	 */
	URL getImage();
}
