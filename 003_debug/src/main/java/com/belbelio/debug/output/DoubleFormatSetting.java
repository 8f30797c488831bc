/*
 * Holds the printf pattern used for double values, registered as double-format with %.16g as its
 * default. setParseFromString checks a new pattern by formatting a sample number before storing
 * it, and getPrettyValue reports the stored pattern through a localised message.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

/**
 * Debugger setting to control the format of double values.
 */
public class DoubleFormatSetting extends AbstractPrintFFormatSetting
{
    public static final SettingKey<AbstractPrintFFormatSetting> KEY =
        new SettingKey<AbstractPrintFFormatSetting>("DS_DoubleFormat");

    public static final String NAME = "double-format"; //$NON-NLS-1$

    public static final String DEFAULT_VALUE = "%.16g"; //$NON-NLS-1$

    public DoubleFormatSetting() throws SettingsException
    {
        super(KEY, NAME, DEFAULT_VALUE);
    }

    public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
    {
        return Messages.DOUBLE_FORMAT.format(getFormat().getFormatString());
    }

    @Override
    public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String newValue)
        throws SettingsException
    {
        try
        {
            // A trial format of a Float 3.142 screens the pattern: "%.3f" gives "3.142" and is
            // stored, while "%d" throws IllegalFormatException and is reported as an invalid
            // double format.
            String result = String.format(newValue, Float.valueOf(3.142f));
            // There's no way that format could be "" so it must be bogus.
            if (result.length() == 0)
            {
                throw new SettingsException(Messages.INVALID_DOUBLE_FORMAT.format(newValue));
            }
            setFormat(newValue);
        }
        catch (IllegalFormatException ex)
        {
            throw new SettingsException(Messages.INVALID_DOUBLE_FORMAT.format(newValue), ex);
        }

        // A successful update returns an empty message list.
        return new ArrayList<IFormattedMessage>();
    }
}
