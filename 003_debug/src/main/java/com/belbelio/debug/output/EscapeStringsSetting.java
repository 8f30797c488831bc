/*
 * Boolean debugger setting named escape-strings, off by default, that DSOutputStyler looks up by
 * KEY to decide whether C strings are printed with escapes. getPrettyValue turns the value for an
 * execution context into a localised on or off message.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

/**
 * String escape on/off setting.
 */
public class EscapeStringsSetting extends BooleanSetting
{
    public static final SettingKey<EscapeStringsSetting> KEY =
        new SettingKey<EscapeStringsSetting>("DS_escapeStringsSetting");

    public static final String NAME = "escape-strings"; //$NON-NLS-1$

    public EscapeStringsSetting()
    {
        // The false argument leaves escaping off until the setting is changed.
        super(KEY, NAME, false);
    }

    public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
    {
        return getValue(execContext) ? Messages.STRING_ESCAPE_ON.format()
                                     : Messages.STRING_ESCAPE_OFF.format();
    }
}
