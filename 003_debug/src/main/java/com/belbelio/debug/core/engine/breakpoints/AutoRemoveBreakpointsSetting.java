/*
 * Declares an on/off debugger setting with a fixed key and short name, passing true to the base
 * constructor, and renders its value for a given execution context as one of two formatted
 * messages.
 */
package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

public class AutoRemoveBreakpointsSetting extends BooleanSetting {

    public static final SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_AutoRemoveBreakpoints");
    public static final String NAME = "auto-remove";

    public AutoRemoveBreakpointsSetting() {
        super(KEY, NAME, true);
    }

    /**
     * Reads the value for the given context, so the message can differ between contexts; a
     * SettingsException from the read propagates unchanged.
     */
    public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
        return getValue(execContext) ? Messages.AUTO_BREAK_REMOVAL_ENABLED.format()
                : Messages.AUTO_BREAK_REMOVAL_DISABLED.format();
    }
}
