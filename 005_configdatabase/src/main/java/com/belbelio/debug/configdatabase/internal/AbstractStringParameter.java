/*
 * Fixes the parameter value type to String and passes every constructor argument unchanged to the
 * shared parameter base.
 */
package com.belbelio.debug.configdatabase.internal;

abstract class AbstractStringParameter extends AbstractParameter<String> {

	public AbstractStringParameter(String name, String description, String defaultValue, String id, String rvcTag) {
		super(name, description, defaultValue, id, rvcTag);
	}

}
