/*
 * A string setting that holds the list-head expression KernelList evaluates. It is shown verbatim
 * as an unlocalised message and is always hidden.
 */
package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.settings.StringSetting;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;

public class KernelListHeadExpressionSetting extends StringSetting {
	
	public KernelListHeadExpressionSetting(SettingKey<? extends ISetting> key, final String name, final String defaultValue, final String[] synonyms) {
		// The key is cast to the raw SettingKey type to fit StringSetting's constructor.
		super((SettingKey) key, name, defaultValue, synonyms);
	}
	
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// The stored string is wrapped as an unlocalised message, so it is shown exactly as
		// entered.
		return new UnlocalisedMessage(getStringValue(execContext));
	}
	
	public boolean isHidden() {
		return true;
	}
}
