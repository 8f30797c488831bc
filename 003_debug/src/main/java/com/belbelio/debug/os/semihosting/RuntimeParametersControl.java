/*
 * Exposes a single runtime property, "semihosting-args", backed by the connection setting found
 * under SemihostingArgsSetting.KEY. Reads and writes for that key go to the setting for the given
 * execution context.
 */
package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.connection.IRuntimeParametersControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.semihosting.settings.SemihostingArgsSetting;

public class RuntimeParametersControl implements IRuntimeParametersControl
{
	public static final PropertyKey<String> SEMIHOSTING_ARGS = new PropertyKey<String>("semihosting-args");
	private final ISetting setting;
	
	public RuntimeParametersControl(SemihostingManager semihostingManager) throws DebugException
	{
		// The setting is looked up once, at construction, from the manager's connection registry.
		setting = semihostingManager.getConnection().getSettingsRegistry().findSetting(SemihostingArgsSetting.KEY);
	}
	
	public boolean contains(PropertyKey<String> key) throws DebugException, PropertyException
	{
		// True only for SEMIHOSTING_ARGS. Every other key reports false.
		if (key.equals(SEMIHOSTING_ARGS))
			return true;

		return false;
	}

	@Override
	public String getProperty(IExecutionContext context, PropertyKey<String> key) throws DebugException, PropertyException
	{
		if (key.equals(SEMIHOSTING_ARGS))
			return setting.getStringValue(context);

		// Any key other than SEMIHOSTING_ARGS yields null rather than an exception.
		return null;
	}

	public void setProperty(IExecutionContext context, PropertyKey<String> key, String value) throws DebugException,
			PropertyException
	{		
		// Writes for any other key are ignored without error.
		if (key.equals(SEMIHOSTING_ARGS))
			setting.setParseFromString(context,value);
	}

}
