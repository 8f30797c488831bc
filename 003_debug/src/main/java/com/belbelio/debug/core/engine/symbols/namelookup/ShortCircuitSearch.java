/*
 * Hidden boolean debugger setting that is on by default. It is identified by the key
 * SHORT_CIRCUIT_SEARCH and the user name short-circuit-symbol-search. It reports its state as an
 * enabled or disabled message, based on its value in the given execution context.
 */
package com.belbelio.debug.core.engine.symbols.namelookup;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

public class ShortCircuitSearch extends BooleanSetting
{
    public static final SettingKey<IBooleanSetting> key = new SettingKey<IBooleanSetting>("SHORT_CIRCUIT_SEARCH");
    public static final String name = "short-circuit-symbol-search";
    

    /**
     * Constructor; the setting is enabled by default.
     */
    public ShortCircuitSearch()
    {
        // The third argument makes the setting start out enabled.
        super(ShortCircuitSearch.key, ShortCircuitSearch.name, true);
    }

    public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
    {
        // The value is read for the given execution context, so the message can differ between
        // contexts.
        if (this.getValue(execContext))
        {
            return Messages.SHORT_CIRCUIT_ENABLED.format();
        }

        return Messages.SHORT_CIRCUIT_DISABLED.format();
    }

    public boolean isHidden()
    {
        // Returns true unconditionally, which keeps this setting out of listings that skip hidden
        // settings.
        return true;
    }
}
