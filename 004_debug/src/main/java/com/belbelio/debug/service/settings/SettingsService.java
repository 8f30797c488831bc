/*
 * Reads boolean and on/off/auto settings from the connection's settings registry. The overloads
 * without a context pass null, and the context-taking methods replace null with the interpreter's
 * current execution context before looking up the setting by key and asking it for its value in
 * that context.
 */
package com.belbelio.debug.service.settings;

import com.belbelio.debug.core.engine.settings.OnOffAutoSetting;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;

public class SettingsService implements ISettingsService {

    private final DebugServiceProxy proxy;

    public SettingsService(DebugServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean getBooleanSettingValue(IExecutionContext execContext, SettingKey<? extends IBooleanSetting> settingKey)
            throws DebugException {
        // Resolving null here lets the one-argument overload share this path.
        final IExecutionContext context = execContext == null ? proxy.getInterpreterState().getCurrentExecutionContext() : execContext;
        // The setting is found by key in the registry on each call, and its value is read for the
        // resolved context.
        return proxy.getConnection().getSettingsRegistry().findSetting(settingKey).getValue(context);
    }

    @Override
    public boolean getBooleanSettingValue(SettingKey<? extends IBooleanSetting> settingKey) throws DebugException {
        return getBooleanSettingValue(null, settingKey);
    }

    @Override
    public OnOffAutoSetting.OnOffAuto getOnOffAutoSetting(IExecutionContext execContext,
            SettingKey<? extends OnOffAutoSetting> settingKey) throws DebugException {
        // Same null handling as the boolean lookup, so both kinds default to the current execution
        // context.
        final IExecutionContext context = execContext == null ? proxy.getInterpreterState().getCurrentExecutionContext() : execContext;
        return proxy.getConnection().getSettingsRegistry().findSetting(settingKey).getValue(context);
    }

    @Override
    public OnOffAutoSetting.OnOffAuto getOnOffAutoSetting(SettingKey<? extends OnOffAutoSetting> settingKey)
            throws DebugException {
        return getOnOffAutoSetting(null, settingKey);
    }

    @Override
    public IDebugService getDebugService() {
        return proxy.getDebugService();
    }
}
