/*
 * Exposes one DTSL configuration option as a setting keyed by the option's name. The constructor
 * looks the option up in the configuration's Options and records whether it is dynamic and whether
 * it is visible. Reads fetch the current value from the configuration's option-value map by the
 * option's path, and writes go back through setOptionValue. Only dynamic options accept new
 * values.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.configurations.options.IOption;
import com.belbelio.debug.dtsl.configurations.options.Options;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A setting managing a DTSL option property (including parsing and application).
 * 
 */
public class DTSLOptionSetting extends AbstractSetting{

    private IOption option;
    private boolean isDynamic;
    private boolean isVisible;
    IConfiguration config;

    public DTSLOptionSetting(String settingsKey, IConfiguration config, String description) {
        super(new SettingKey(settingsKey), settingsKey, new String[0]);
        Options allOptions = config.getOptions();
        option = allOptions.getOption(settingsKey);
        this.config = config;
        // Captured once here for isSettable and isHidden; options of type DISPLAY are hidden.
        isDynamic = option.isDynamic();
        isVisible = option.getType() != IOption.Type.DISPLAY;
    }

    public String getStringValue(IExecutionContext execContext) throws SettingsException {
        return getOptionValue();
    }

    private String getOptionValue(){
        // Reads the whole value map on each call and returns null when the map has no entry for
        // the option's path.
        Map<String, String> values = config.getOptionValues();
        return values.get(option.getPath());
    }

    public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
        String value = getOptionValue();
        // Dynamic options use the read-write pretty format and all others the read-only one.
        if(option.isDynamic()){
            return Messages.CONFIG_VALUE_PRETTY.format(value);
        } else {
            return Messages.CONFIG_VALUE_PRETTY_RO.format(value);
        }
    }

    public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String newValue) throws SettingsException {
        // On success the result is an empty immutable list. A DTSL failure is wrapped with the
        // option's name and message, and a non-dynamic option is rejected without touching the
        // configuration.
        List<IFormattedMessage> results = Collections.emptyList();
        if(option.isDynamic()){
            try {
                config.setOptionValue(option.getPath(), newValue);
            } catch (DTSLException e) {
                throw new SettingsException(Messages.CONFIG_VALUE_SET_FAIL.format(option.getName(), e.getLocalizedMessage()), e);
            }
        } else {
            throw new SettingsException(Messages.CONFIG_VALUE_SET_NOT_ALLOWED.format(option.getName()));
        }
        return results;
    }

    public boolean isSettable(){
        return isDynamic;
    }

    public boolean isHidden(){
        return !isVisible;
    }


}
