/*
 * Typed configuration parameter with a default value, display text, visibility, a tag and a
 * validator string.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IParameter<T> {
	/**
	 * Describes the supported types of parameter
	 */
	public enum ParameterType {
		STRING {
			@Override
			public String toString() {
				// toString gives camel-case names, so STRING_CHOICE prints as "stringChoice"
				// rather than its constant name.
				return "string";
			}
		},
		STRING_CHOICE {
			@Override
			public String toString() {
				return "stringChoice";
			}
		};
	}

	ParameterType getParameterType();
	T getDefaultValue();
	String getName();
	String getID();
	String getDescription();
	boolean getVisibility();
	String getRvcTag();
	String getDS5Validator();
}
