package com.belbelio.debug.service.settings;

import com.belbelio.debug.core.engine.settings.OnOffAutoSetting;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.IDebugServiceProvider;

/**
 * Reads boolean and On/Off/Auto settings from the connection's settings registry. Each getter
 * either takes an execution context or works on the interpreter's current one. The context-free
 * overloads behave like passing a null context in the implementation here, so they follow
 * whichever context is current at the time of the call.
 */
public interface ISettingsService extends IDebugServiceProvider {


    /**
     * Retrieve the Boolean setting with the given execution context and
     * setting key.
     *
     * @param execContext
     *            the {@link IExecutionContext} for the setting
     * @param settingKey
     *            the {@link SettingKey} for the setting
     * @return the Boolean value
     * @throws DebugException
     *             if there is a problem retrieving the value.
     * @throws SettingsException
     *             if the setting is not available.
     */
    boolean getBooleanSettingValue(IExecutionContext execContext, SettingKey<? extends IBooleanSetting> settingKey) throws DebugException, SettingsException;


    /**
     * Retrieve the On/Off/Auto setting with the given execution context and
     * setting key.
     *
     * @param execContext
     *            the {@link IExecutionContext} for the setting
     * @param settingKey
     *            the {@link SettingKey} for the setting
     * @return the On/Off/Auto value
     * @throws DebugException
     *             if there is a problem retrieving the value.
     */
    OnOffAutoSetting.OnOffAuto getOnOffAutoSetting(IExecutionContext execContext, SettingKey<? extends OnOffAutoSetting> settingKey)
            throws DebugException;


    /**
     * Retrieve the Boolean setting with the given setting key.
     *
     * @param settingKey
     *            the {@link SettingKey} for the setting
     * @return the Boolean value
     * @throws DebugException
     *             if there is a problem retrieving the value.
     * @throws SettingsException
     *             if the setting is not available.
     */
    boolean getBooleanSettingValue(SettingKey<? extends IBooleanSetting> settingKey) throws DebugException, SettingsException;


    /**
     * Retrieve the On/Off/Auto setting with the given setting key.
     *
     * @param settingKey
     *            the {@link SettingKey} for the setting
     * @return the On/Off/Auto value
     * @throws DebugException
     *             if there is a problem retrieving the value.
     */
    OnOffAutoSetting.OnOffAuto getOnOffAutoSetting(SettingKey<? extends OnOffAutoSetting> settingKey) throws DebugException;

}
