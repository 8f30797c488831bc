/*
 * Address setting for the stack base, named stack-base, which AddressSetting evaluates lazily and
 * rounds down to a 4-byte boundary.
 */
package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

public class SemihostingStackBaseSetting extends AddressSetting
{

	/**
	 * Setting key for this setting
	 */
	public static final SettingKey<AddressSetting> KEY = new SettingKey<AddressSetting>("DS_semihosting.stack-base");

	/**
	 * Human readable name of this setting
	 */
	public static final String NAME = "stack-base";

	public SemihostingStackBaseSetting(ISemihostingState state)
	{
		super(KEY, NAME, state);
	}

	@Override
	protected IFormattedMessage getAlreadyConfiguredMessage()
	{
		// Passed to AddressSetting, which adds this warning when the address is set after the
		// stack and heap are already configured.
		return Messages.SEMIHOSTING_STACK_HEAP_ALREADY_CONFIGURED.format("stack");
	}
}
