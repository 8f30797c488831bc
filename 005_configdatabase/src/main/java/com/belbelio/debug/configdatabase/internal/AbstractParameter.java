/*
 * Holds the shared state of a configuration parameter with value type T: name, description, id,
 * tag, default value, visibility and a validator class name. The tag falls back to the id when
 * unset, and the default and visibility can still be changed after construction.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IParameter;

abstract class AbstractParameter<T> implements IParameter<T>   {

	AbstractParameter(String name, String description, T defaultValue, String id, String rvcTag) {
		mName = name;
		mDescription = description;
		mId = id;
		mRvcTag = rvcTag;
		mDefaultValue = defaultValue;
	}

	@Override
	public T getDefaultValue() {
		return mDefaultValue;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getID() {
		return mId;
	}

	@Override
	public String getRvcTag() {
		// A null or empty tag yields the id instead; e.g. tag "" with id "clk" returns "clk".
		if ((mRvcTag == null) || mRvcTag.isEmpty()) 
			return mId;
		else 					
			return mRvcTag;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	public void setVisibility(boolean visible) {
		mVisible = visible;
	}

	@Override
	public boolean getVisibility() {
		return mVisible;
	}

	public void setDS5Validator(String validatorClassName) {
		mValidatorClassName = validatorClassName;
	}

	@Override
	public String getDS5Validator() {
		return mValidatorClassName;
	}

	public void overrideDefault(T newDef) {
		mDefaultValue = newDef;
	}

	String mName, mDescription, mId, mRvcTag;
	T mDefaultValue;
	/**
	 * Parameters start visible until setVisibility(false) is called.
	 */
	boolean mVisible = true;
	private String mValidatorClassName;
}
