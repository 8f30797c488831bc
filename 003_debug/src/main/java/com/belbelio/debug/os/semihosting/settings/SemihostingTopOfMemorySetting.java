package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

/**
 *	Concrete {@code AddressSetting} used for setting the
 *	semihosting top-of-memory address.
 */
public class SemihostingTopOfMemorySetting extends AddressSetting {

    /**
     * KEY is typed to AddressSetting, so a lookup with it yields the base type.
     */
    public static final SettingKey<AddressSetting> KEY = new SettingKey<AddressSetting>("DS_semihosting.top-of-memory");
	public static final String NAME = "top-of-memory";
	
	/**
	 * Creates new instance.
     * @param state the semihosting state
	 */
	public SemihostingTopOfMemorySetting(ISemihostingState state) {
        super(KEY, NAME, state);
	}
	
	/**
	 * @return the message informing that setting the address is not allowed because the stack is already configured.
	 */
	@Override
	protected IFormattedMessage getAlreadyConfiguredMessage() {
		// This is used when the address may not be set because the stack is configured. The
		// message names "stack" as the configured part.
		return Messages.SEMIHOSTING_STACK_HEAP_ALREADY_CONFIGURED.format("stack");
	}
}
