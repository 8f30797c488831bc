/*
 * Boolean setting, on by default, whose value lives in this object; turning it on or off makes the
 * memory handler manager drop its cached ranges so they are rebuilt under the new value. Both
 * getValue methods read the same field, and getPrettyValue maps it to an enabled or disabled
 * message.
 */
package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandlerManager;
import com.belbelio.debug.core.interfaces.settings.AbstractBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Setting that controls whether read only sections are trusted for opcodes.
 * Changing the value drops the cached ranges of the memory handler manager.
 */
public class TrustReadOnlySectionsForOpcodesSetting extends AbstractBooleanSetting
{
    public static final SettingKey<TrustReadOnlySectionsForOpcodesSetting> KEY = new SettingKey<TrustReadOnlySectionsForOpcodesSetting>("USE_IMAGE_BASED_MEMORY_HANDLERS"); //$NON-NLS-1$
    public static final String SETTING_NAME = "trust-ro-sections-for-opcodes"; //$NON-NLS-1$
    
    /**
     * Manager whose cached ranges are dropped on each real change of value.
     */
    private final IMemoryHandlerManager manager;
    
    private boolean useImages = true;
    
    /**
     * Package-private, so only code in this package creates the setting and hands it its manager.
     */
    TrustReadOnlySectionsForOpcodesSetting(IMemoryHandlerManager manager)
    {
        super(KEY, SETTING_NAME);
        this.manager = manager;
    }
    
    @Override
    public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
    {
        if (useImages) {
            return Messages.TRUST_RO_SECTIONS_ENABLED_PRETTY.format();
        } else {
            return Messages.TRUST_RO_SECTIONS_DISABLED_PRETTY.format();
        }
    }
    
    /**
     * Deletes the cached ranges when the value changes.
     */
    @Override
    public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException
    {
        List<IFormattedMessage> ret;
        
        // Setting the same value again leaves the cache alone; either way no messages are
        // returned.
        if (value != useImages) {
            useImages = value;
            manager.deleteCacheRanges();
            ret = Collections.emptyList();
        } else {
            ret = Collections.emptyList();
        }
        
        return ret;
    }

    @Override
    public boolean getValue(IExecutionContext execContext) throws SettingsException
    {
        return useImages;
    }

    /**
     * 
     * @return Current value of this setting.
     */
    public boolean getValue()
    {
        // Same value as the context-taking getter, for callers that have no execution context.
        return useImages;
    }
}
