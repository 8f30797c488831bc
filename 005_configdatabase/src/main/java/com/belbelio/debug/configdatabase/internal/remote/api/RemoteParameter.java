/*
 * Holds one parameter as Gson reads it from the server, keeping name and description as
 * translations and giving them back in English, while the other values are returned as received.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.google.gson.annotations.SerializedName;

/**
 * A plain parameter of an execution environment or activity, as the server sends it.
 */
public class RemoteParameter extends RemoteObject {

	/**
	 * The JSON keys "name" and "description" fill these fields, so renaming the fields leaves the
	 * mapping unchanged.
	 */
	@SerializedName("name")
	private RemoteTranslation dbName;

	@SerializedName("description")
	private RemoteTranslation dbDescription;

	private boolean visible;

	private String paramId;

	private String paramType;

	private String defaultValue;

	private String validatorId;

	public String getName() {
		// Asks the translation for its "en" text.
		return dbName.getValue("en");
	}

	public String getDescription() {
		return dbDescription.getValue("en");
	}

	public boolean isVisible() {
		return visible;
	}

	public String getParamId() {
		return paramId;
	}

	public String getParamType() {
		return paramType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getValidatorId() {
		return validatorId;
	}
}
