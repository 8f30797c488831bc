package com.belbelio.debug.output;

import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Base class for settings whose value is a printf-style format string.
 */
public abstract class AbstractPrintFFormatSetting extends AbstractSetting {
    private PrintFFormat format;

    public AbstractPrintFFormatSetting(SettingKey<? extends ISetting> key, String name, String defaultValue)
            throws SettingsException {
        // The format is kept here as a parsed PrintFFormat, built from the default value.
        super((SettingKey) key, name, new String[0]);
        format = PrintFFormat.parseFormatString(defaultValue);
    }

    @Override
    public String getStringValue(IExecutionContext execContext) throws SettingsException {
        return format.getFormatString();
    }

    /**
     * Set the format value for a string format.
     *
     * @param format The new string format
     */
    protected void setFormat(String format) throws SettingsException {
        this.format = PrintFFormat.parseFormatString(format);
    }

    /**
     * Returns the stored instance itself, so changes made by callers persist in the setting and
     * show in getStringValue.
     */
    public PrintFFormat getFormat() {
        return format;
    }
}
