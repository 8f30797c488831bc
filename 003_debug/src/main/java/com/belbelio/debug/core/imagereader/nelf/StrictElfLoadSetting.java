/*
 * Boolean setting, registered under KEY and NAME, hidden from listings and defaulting to false.
 * Its value is kept in a field of this object and is not derived from the execution context.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * A hidden setting to enable strict ELF loading.
 *
 */
public class StrictElfLoadSetting extends BooleanSetting {

	public static final SettingKey<StrictElfLoadSetting> KEY = 
		new SettingKey<StrictElfLoadSetting>("STRICT_ELF_LOADING");

	public static final String NAME = "strict-elf-loading";
	
	/**
	 * Current flag: both getValue overloads return it and setValue replaces it.
	 */
	private boolean value = false;
	
	public StrictElfLoadSetting() {
		super(KEY, NAME, false);
	}
	
	public boolean isHidden() {
		return true;
	}


	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		return getValue(execContext) ? new UnlocalisedMessage("String ELF loading enabled") : new UnlocalisedMessage("String ELF loading disabled");
	}

	
	public boolean getValue() {
		return value;
	}

	
	public boolean getValue(IExecutionContext execContext) throws SettingsException {
		return value;
	}

	
	/**
	 * The context is not consulted, so the flag applies everywhere; the empty list means no
	 * warnings are reported.
	 */
	public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException {
		this.value = value;
		return  Collections.emptyList();
	}

}
