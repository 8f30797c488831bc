/*
 * Address setting for the heap limit, named heap-limit, with lazy evaluation and 4-byte alignment
 * inherited from AddressSetting.
 */
package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

public class SemihostingHeapLimitSetting extends AddressSetting
{
	/**
	 * Setting key for this setting
	 */
	public static final SettingKey<AddressSetting> KEY = new SettingKey<AddressSetting>("DS_semihosting.heap-limit");

	/**
	 * Human readable name of this setting
	 */
	public static final String NAME = "heap-limit";

	public SemihostingHeapLimitSetting(ISemihostingState state)
	{
		super(KEY, NAME, state);
	}

	@Override
	protected IFormattedMessage getAlreadyConfiguredMessage()
	{
		// Uses the same heap wording as the heap base setting, so the warning does not say which
		// of the two was changed.
		return Messages.SEMIHOSTING_STACK_HEAP_ALREADY_CONFIGURED.format("heap");
	}
}
