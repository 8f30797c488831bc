/*
 * Exposes the stop-mode abstraction's show-all-threads flag as a boolean setting named
 * read-all-threads-on-stop, registered under its own key. The setting holds no value of its own:
 * reads and writes go straight to the abstraction's execution-context support, and debugger
 * failures are rewrapped as SettingsException carrying the setting name.
 */
package com.belbelio.debug.os.stopmode.threads;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.settings.AbstractBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.Messages;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

public class ReadAllThreadsOnStopSetting extends AbstractBooleanSetting
{
    private StopModeOSAbstraction abstraction;

    public ReadAllThreadsOnStopSetting(StopModeOSAbstraction abstraction)
    {
        super(KEY, NAME);

        this.abstraction = abstraction;
    }

    /**
     * Formats the current flag as the ON or OFF message; any failure while reading it propagates
     * from getValue.
     */
    public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
    {
        if (getValue(execContext))
        {
            return Messages.ON.format();
        }
        else
        {
            return Messages.OFF.format();
        }
    }

    public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException
    {
        try
        {
            // The context is passed through to the support here, while the read in getValue asks
            // the support without one.
            abstraction.getExecContextSupport().setShowAllThreads(execContext, value);
        }
        catch (DebugException e)
        {
            throw new SettingsException(Messages.UNABLE_TO_SET_SETTING.format(NAME), e);
        }
        // An empty list means the change produced no extra messages to report.
        return Collections.emptyList();
    }

    public boolean getValue(IExecutionContext execContext) throws SettingsException
    {
        try
        {
            return abstraction.getExecContextSupport().showAllThreads();
        }
        catch (FeatureNotSupportedException e)
        {
            throw new SettingsException(Messages.UNABLE_TO_GET_SETTING.format(NAME), e);
        }
    }

    public static final SettingKey<ReadAllThreadsOnStopSetting> KEY = new SettingKey<ReadAllThreadsOnStopSetting>(
                    "OS_READ_ALL_THREADS_ON_STOP");
    public static final String NAME = "read-all-threads-on-stop";
}
