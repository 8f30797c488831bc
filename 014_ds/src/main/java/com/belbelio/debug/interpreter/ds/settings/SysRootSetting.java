/*
 * Exposes the dynamic library locator's system root as a setting, reachable by its name or its
 * synonym. Values are not kept here: each read asks the locator over the connection, and each
 * write validates the argument and then hands it to the locator. A null or empty argument clears
 * the root to an empty string without any file check.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IFileFactory;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Implements the 'sysroot' setting set and shown via 'show sysroot'
 */
public class SysRootSetting extends AbstractSetting 
{
	@SuppressWarnings("rawtypes")
	public static final SettingKey<ISetting> KEY = new SettingKey("DS_SysRoot");
	public static final String NAME = "sysroot";
	public static final String SYNONYM = "solib-absolute-prefix";
		
	private IConnection connection;
	private IFileFactory fileFactory; 

	@SuppressWarnings("rawtypes")
	public SysRootSetting(IConnection conn, IFileFactory fileFactory)
	{
		super(KEY, NAME, SYNONYM);
		connection = conn;
		this.fileFactory = fileFactory;
	}
	  
	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		// Builds on getStringValue, so a failure to reach the locator surfaces here as the same
		// SettingsException.
		return Messages.SYSTEM_ROOT.format(getStringValue(execContext));
	}
	  
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		try
		{
			return connection.getDynamicLibraryControl().getLibraryLocate().getSysRoot();
		}
		catch(DebugException de)
		{
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(NAME), de);
		}
	}
	  
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String sysRoot) throws SettingsException
	{
		String finalSysRoot;
		// Clearing the root skips the file factory entirely.
		if (sysRoot == null || sysRoot.isEmpty())
		{
			finalSysRoot = "";
		}
		else
		{
			// The path must exist and be a directory. If it is rejected, the locator is never
			// called and the previous sysroot stays in place.
			File root = fileFactory.parsePath(sysRoot);
			if (root.exists() && root.isDirectory())
			{
				// The locator receives the parsed File's path rather than the raw argument text.
				finalSysRoot = root.getPath();
			}
			else
			{
				throw new SettingsException(Messages.NOT_ADIRECTORY.format(sysRoot));
			}
		}
		try
		{
			// A DebugException from the locator is wrapped so that callers only ever see a
			// SettingsException.
			connection.getDynamicLibraryControl().getLibraryLocate().setSysRoot(finalSysRoot);
		}
		catch (DebugException de)
		{
			throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(NAME), de);
		}
		return Collections.emptyList();
	}
}
