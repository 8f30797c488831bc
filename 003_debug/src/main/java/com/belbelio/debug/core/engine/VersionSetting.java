/*
 * Read-only setting that reports the product version, which code stores through setVersion. Both
 * the pretty and the string value show the version's message, or VERSION_UNKNOWN while no version
 * is stored. Parsing from a string always throws COULD_NOT_SET_SETTING and isSettable returns
 * false, so users cannot change the value.
 */
package com.belbelio.debug.core.engine;

import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreters.IProductVersion;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Read-only setting holding the product version.
 *
 */
public class VersionSetting extends AbstractSetting {
    /** Setting key */
    public static final SettingKey<VersionSetting> KEY = new SettingKey<>("DS_Version");
    
    /** Setting name */
    public static final String NAME = "version";
    
    /** The product version, or null if unknown. */
    private IProductVersion version = null;
    
    /** Create the setting.
     * 
     */
    public VersionSetting() {
        super(KEY, NAME );
    }
    
    /**
     * Returns the message object itself, so the caller chooses between English and localised text.
     */
    public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
        if(getValue() != null) {
            return getValue().getMessage();
        } else {
            return Messages.VERSION_UNKNOWN.format();
        }
    }
    
    @Override
    public String getStringValue(IExecutionContext execContext) throws SettingsException {
        // Before setVersion runs, or after it is called with null, this localises the
        // VERSION_UNKNOWN message instead of dereferencing the version.
        if (getValue() == null) {
            return Messages.VERSION_UNKNOWN.format().getLocalisedValue();
        }
        return getValue().getMessage().getLocalisedValue();
    }
    
    @Override
    public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException {
        throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(NAME));
    }

    public IProductVersion getValue() {
        return this.version;
    }
    
    public void setVersion(IProductVersion value) {
        this.version = value;
    }
    
    public boolean isSettable(){
        return false;
    }
}
